package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529167_PlaylistManager extends IntentService
{
  /**
   * Static, so the loaded playlist outlives each service instance and is shared with any caller of
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio529167_PlaylistManager()
  {
    super("Audio529167_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check; without the extra, onHandleIntent falls back to
   * one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Audio529167_PlaylistManager.class);
    localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when cancelled, failed, stale or missing; the status saved in preferences tells
   * which.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistFile.load(this, paramString);
        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED))
        {
          // Age of the file: if it was stamped 1000 ms and now is 5000 ms, the age is 4000 ms.
          long l2 = l1 - this.playlistFile.timestamp;
          // With a positive max age, files older than it or dated in the future are stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          Playlist.PlaylistFile localPlaylistFile = this.playlistFile;
          localPlaylist = new Playlist(localPlaylistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the LOADED broadcast goes out from onHandleIntent.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (!this.playlistFile.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the persisted status, so it reflects the last run even after the service has stopped; no
   * key means UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localObject = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.drarivel.bestsong.Audio529167.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored string names no PlaylistStatus constant.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } else {
      localPlaylistStatus = localObject;
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.drarivel.bestsong.Audio529167.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Null or empty names and every write failure all end in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile localPlaylistFile = this.playlistFile;
        localPlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localPlaylistFile.write(localDataOutputStream);
          localPlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
        }
        catch (IOException localIOException)
        {
          // Marks the file FAILED before rethrowing, so the outer catch reports the error.
          localPlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
          throw localIOException;
        }
        finally
        {
          // flush and close run on success and failure alike, close even when flush fails; an
          // IOException from them also lands in the outer catch.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        // SAVED is set and broadcast only after the stream is closed.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Status is kept in memory and committed synchronously to preferences so other components can
   * read it via getStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.drarivel.bestsong.Audio529167.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Sends the current status so receivers can tell which stage failed.
    localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING also counts as saving, since an expand may save once it finishes.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled here, so a write is not cut short on destroy.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) || (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))) {
      this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String localObject = paramIntent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(localObject))
    {
      setStatus(PlaylistStatus.LOADING);
      String str = paramIntent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME");
      // Defaults to one day (86,400,000 ms) when the intent carries no max age.
      long l = paramIntent.getLongExtra("com.drarivel.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str == null) || ("".equals(str)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str, l);
      // Cancellation is checked after loading, so a cancel during the load wins over any result.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced only on a successful load.
          currentPlaylist = localPlaylist;
          localIntent2.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", str);
          localIntent2.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId);
          this.broadcaster.sendBroadcast(localIntent2);
        }
        return;
      }
      Intent localIntent1 = new Intent();
      localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      localIntent1.addCategory("android.intent.category.DEFAULT");
      // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
      localIntent1.putExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS", this.status.name());
      localIntent1.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", str);
      this.broadcaster.sendBroadcast(localIntent1);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(localObject))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist.playlistId;
      int i = 0;
      // Resource ids default to 0 when absent; getStringArray then throws rather than returning
      // empty arrays.
      int m = paramIntent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.FILES_RES_ID", 0);
      int n = paramIntent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.TITLES_RES_ID", 0);
      int i1 = paramIntent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i2 = paramIntent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, so savePlaylist must still reject it.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.drarivel.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        i = 1;
      }
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.playlistId);
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.playlistId, localPlaylist.source);
          if (this.playlistExpander != null)
          {
            String[] arrayOfString2 = localResources.getStringArray(m);
            String[] arrayOfString3 = localResources.getStringArray(n);
            String[] arrayOfString4 = localResources.getStringArray(i1);
            String[] arrayOfString5 = localResources.getStringArray(i2);
            this.playlistExpander.title = localPlaylist.title;
            // The expander starts from the current playlist's titles, files and descriptions
            // before appending the resource tracks.
            this.playlistExpander.titles = localPlaylist.titles;
            this.playlistExpander.files = localPlaylist.files;
            this.playlistExpander.descriptions = localPlaylist.descriptions;
            localPlaylist2 = this.playlistExpander.addTracks(arrayOfString2, arrayOfString3, arrayOfString4, arrayOfString5).toPlaylist();
          }
        }
      }
      // Checked after expanding so a cancel during addTracks is reported instead of a result.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the playlist from before expansion, not the new one.
        AudioService.onPlaylistExpanded(localPlaylist);
        if (localPlaylist2 != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // Expanded playlist becomes current before the optional save, which writes that same
          // playlist.
          currentPlaylist = localPlaylist2;
          localIntent4.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.playlistId);
          this.broadcaster.sendBroadcast(localIntent4);
        }
        if (i != 0) {
          savePlaylist(localPlaylist2, str4);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, str3);
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(localObject))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here on the main thread, because onHandleIntent runs queued intents one
    // at a time and would reach it only after the current job ends.
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf triggers onDestroy, which also cancels any pending or running work.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
