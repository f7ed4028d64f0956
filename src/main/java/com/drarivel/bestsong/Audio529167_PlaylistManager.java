/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling LOAD,
 * EXPAND and SAVE in onHandleIntent and CANCEL in onStartCommand. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so static helpers such as
 * getStatus and isLoading can read it through any context. The loaded or expanded playlist lives
 * in a static field that other code reads and replaces through getCurrentPlaylist and
 * setCurrentPlaylist. Outcomes go out as local broadcasts named from getActionPrefix, and
 * cancelling sets a flag and marks the active file or expander, which the handlers check once the
 * work returns.
 */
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
   * Process-wide playlist that EXPAND and SAVE work on; it is set by a successful LOAD or EXPAND
   * and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing here resets it, so later intents on the same instance also see it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * The file currently being read or written; each load and save replaces it, so CANCEL and
   * onDestroy reach the active one.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last status, used for the STATUS broadcast extra; setStatus keeps it in
   * step with the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio529167_PlaylistManager()
  {
    super("Audio529167_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent; its max age of 0 turns off the staleness check in
   * loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio529167_PlaylistManager.class);
    intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads fileName into a fresh PlaylistFile and builds a Playlist from it. It returns null when
   * the file is stale, failed, cancelled or missing. Every outcome except cancellation sets a
   * status, and only a successful load notifies AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The time is taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED))
        {
          long age = now - this.playlistFile.timestamp;
          // With a positive max age, files older than it or dated in the future are stale
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            // For example, with maxAge 86400000 and a file stamped 90000000 ms before now, age
            // exceeds maxAge, so nothing is built.
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (!this.playlistFile.isCancelled())
        {
          // A FAILED load that was not cancelled counts as an error; a cancelled one sets no
          // status here and is reported by onHandleIntent.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own NOT_FOUND status, separate from read errors.
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failedStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus stored, returning UNKNOWN when nothing has been saved yet;
   * Enum.valueOf throws if the stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    SharedPreferences preferences = context.getSharedPreferences("com.drarivel.bestsong.Audio529167.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus status;
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } else {
      status = PlaylistStatus.UNKNOWN;
    }
    return status;
  }
  
  /**
   * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
   * broadcast.ERROR; extra keys use their own fixed strings.
   */
  public static String getActionPrefix()
  {
    return "com.drarivel.bestsong.Audio529167.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist to a private app file through a PlaylistFile whose state moves from
   * RUNNING to DONE or FAILED. Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist,
   * an empty or null name, or an I/O error sets ERROR_SAVING and broadcasts ERROR.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile file = this.playlistFile;
        file.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
        DataOutputStream out = null;
        try
        {
          // MODE_PRIVATE replaces any existing file of that name.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          file.write(out);
          file.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
        }
        catch (IOException e)
        {
          file.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
          // Rethrown so the outer catch skips the SAVED broadcast and falls through to the error
          // status below.
          throw e;
        }
        finally
        {
          // flush and close run on success and failure alike, close even when flush fails; an
          // IOException from them also lands in the outer catch.
          if (out != null)
          {
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Updates the field first, then persists the name with commit, which writes to storage before
   * returning, on the worker thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.drarivel.bestsong.Audio529167.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The file name and playlist id are added only when non-null, so receivers must treat both
   * extras as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading, so this is true during both LOAD and EXPAND work.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    // EXPANDING makes this true as well, so during an expand both isLoading and isSaving report
    // true.
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, because every handler path sends broadcasts through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A file still pending or running is marked cancelled on destroy, but not while the status is
    // SAVING, so a save in progress is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) || (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))) {
      this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    // An expander still pending or running is cancelled the same way.
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      // LOADING is stored first, so isLoading reports true for the whole load, including the
      // empty-name check.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME");
      // Without this extra, files older than one day (86400000 ms) are stale; createLoadIntent
      // passes 0 instead.
      long maxAge = intent.getLongExtra("com.drarivel.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation wins over any result: even a playlist that loaded is dropped and reported as
      // CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is replaced only on success, so a failed or stale load keeps the
        // previous playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      Intent broadcast = new Intent();
      broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      // Stale, missing and failed files all end here; the STATUS extra tells receivers which of
      // these happened.
      broadcast.putExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(broadcast);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.playlistId;
      boolean save = false;
      // Each id names a string-array resource read below; an absent extra gives 0.
      int filesResId = intent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.drarivel.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME");
      // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a null name
      // passes this test and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.drarivel.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        save = true;
      }
      Playlist expanded = null;
      // A CANCEL received before this point stops the expand before any resources are read.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.playlistId);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.source);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander starts from the current playlist's title, titles, files and
            // descriptions, and addTracks adds the four resource arrays to them.
            this.playlistExpander.title = playlist.title;
            this.playlistExpander.titles = playlist.titles;
            this.playlistExpander.files = playlist.files;
            this.playlistExpander.descriptions = playlist.descriptions;
            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
          }
        }
      }
      // A cancel that arrives during addTracks discards the result, even if toPlaylist produced
      // one.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Switched before the broadcast is sent, so receivers that call getCurrentPlaylist find
        // the expanded playlist.
        currentPlaylist = expanded;
        broadcast.putExtra("com.drarivel.bestsong.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
        this.broadcaster.sendBroadcast(broadcast);
        // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (save) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when none is
      // set or the name is missing.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onStartCommand runs on the main thread as each intent
    // arrives, while onHandleIntent handles intents one at a time on the worker thread, where a
    // queued CANCEL would only run after the work it is meant to stop.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still goes to super and is queued, but onHandleIntent matches no branch
    // for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
