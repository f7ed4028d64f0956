/*
 * Keeps a map of cached audio items for the active cache file and coordinates helper services
 * through local broadcasts. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records finished downloads into a cache file
 * that is not active. Requests arrive as intents in onStartCommand or as direct calls through the
 * binder. Outcomes come back to four receivers that are registered in onCreate and removed in
 * onDestroy. The shared state is the active map and its file name, the names of the save and load
 * in flight, and the set and count of pending downloads that keep the foreground notification;
 * when the last of these downloads ends, unsaved changes are saved and the notification goes away.
 */
package com.drarivel.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so bound clients can call the query and download methods directly; the
 * same work is also reachable by intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file whose save or load is in flight, or empty. startSave and loadFile
	 * skip a request for that same name, and the cancel and error results count only when their
	 * file name matches.
	 */
	private String savingFile,
		loadingFile;
	/**
	 * URIs whose download this service started and has not yet seen end. The set is created lazily
	 * and set back to null once emptied, so every reader checks for null.
	 */
	private Set <String> pendingDownloads;
	/**
	 * Millisecond timestamps: lastUpdateTime is stamped on each status change, load or merge,
	 * saveStartTime when a save begins, and lastSaveTime takes saveStartTime once that save
	 * succeeds.
	 */
	private long lastSaveTime,
		lastUpdateTime,
		saveStartTime;
	/**
	 * Count of downloads holding the foreground notification. Each ending result for a pending URI
	 * lowers it, and it is clamped at zero, so an extra result cannot drive it negative.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Cache file to load once the running save ends. The saver receiver loads it on success,
	 * cancel or error, and loadFile clears it when it loads that name.
	 */
	private String queuedFile = "";
	
	/**
	 * Static registry from cache file name to its map, shared by every instance in the process and
	 * created on first registration. A ConcurrentHashMap cannot hold null values, so a null cache
	 * removes the entry instead.
	 */
	private static Map <String, AudioCacheMap> serviceCaches;
	
	/**
	 * Null or empty names are ignored. Example: registerCache("a", m) followed by
	 * registerCache("a", null) leaves getCache("a") returning null.
	 */
	public static void registerCache (String file, AudioCacheMap cache)
	{
		if ( (file == null) || (file.length () <= 0) )
			return;

		if (serviceCaches == null)
			serviceCaches = new ConcurrentHashMap <String, AudioCacheMap> ();
		
		if (serviceCaches != null)
		{
			if (cache != null)
				serviceCaches.put (file, cache);
			else
				serviceCaches.remove (file);
		}
	}

	/**
	 * Returns null for a blank name or before anything has been registered.
	 */
	public static AudioCacheMap getCache (String file)
	{
		if ( (file == null) || (file.length () <= 0) || (serviceCaches == null) )
			return null;
		
		return serviceCaches.get (file);
	}
	
	/**
	 * Reads the persisted marker that markFileNotFound writes under "notfound_" followed by the
	 * path. An empty path, or no marker, gives false; the path must not be null, because its
	 * length is read first.
	 */
	static boolean isFileNotFound (Context context, String path)
	{
		boolean rv = false;
		
		if (path.length () > 0)
		{
			final SharedPreferences sp = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);

			if (sp != null)
				rv = sp.getBoolean ("notfound_" + path, false);
		}
		
		return rv;
	}
	
	/**
	 * apply writes to disk in the background but updates the in-memory preferences at once, so
	 * isFileNotFound sees the marker immediately. Blank paths are ignored.
	 */
	private static void markFileNotFound (Context context, String path)
	{
		if ( (path == null) || (path.length () <= 0) )
			return;
		
		final SharedPreferences sp = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
		
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit ();
			
			if (editor != null)
			{
				editor.putBoolean ("notfound_" + path, true);
				editor.apply ();
			}
		}
	}
	
	/**
	 * Creates the set on first use. Adding a URI that is already present changes nothing, so a
	 * download announced twice is still one entry.
	 */
	private void addPendingDownload (String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet <String> ();
		
		pendingDownloads.add (uri);
	}
	
	/**
	 * True when a status change, load or merge was stamped after the start of the last save that
	 * completed.
	 */
	private boolean isChangedSinceSave ()
	{
		return (lastUpdateTime > lastSaveTime);
	}
	
	/**
	 * Saves the active map under the current file name only when there are unsaved changes.
	 * startSave itself ignores a blank name, a null map, or a save of that file that is already
	 * running.
	 */
	private void saveIfChanged ()
	{
		if (isChangedSinceSave ())
		{
			@SuppressWarnings ("unused")
			long now = System.currentTimeMillis ();
			
			startSave (currentFile, cacheMap);
		}
	}
	
	/**
	 * Builds the download notification once and reuses it, so later updates only change its text
	 * and progress bar. It posts to the "audio_cache" channel that onCreate creates, and
	 * setOnlyAlertOnce keeps repeated updates silent.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder ()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
					.setContentTitle (getString (R.string.status_downloading))
					.setCategory (NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon (android.R.drawable.stat_sys_download)
					.setTicker ("")
					.setOnlyAlertOnce (true)
					.setOngoing (true)
					.setShowWhen (false);
		
		return notificationBuilder;
	}
	
	/**
	 * Given to every map this service creates or adopts. It turns delete results into a DELETED
	 * broadcast, or into an error broadcast that names the path.
	 */
	private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener ()
	{
		@Override
		public final void onDeleteResult (String file, String path, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted (file, path);
			}
			else
			{
				broadcastErrorFor (file, getString (R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * The active map. It is replaced by activateCache and by a merge-and-delete load and set to
	 * null in onDestroy, which is why callers check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap (fileDeleteListener);
	
	/**
	 * Installed on the active map. Each status change stamps lastUpdateTime, so the next
	 * saveIfChanged writes it; the change is then rebroadcast with the state name and key and
	 * forwarded to the optional listener.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener ()
	{
		@Override
		public final void onStatusChanged (String key, CacheItem.State st)
		{
			lastUpdateTime = System.currentTimeMillis ();
			
			final Intent intent = new Intent ();
			
			intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("com.drarivel.bestsong.extra.STATUS", st.name ());
			intent.putExtra ("com.drarivel.bestsong.extra.FILE", key);
				
			localBroadcastManager.sendBroadcast (intent);
			
			if (listener != null)
				listener.onStatusChanged (key, st);
		}
	};
	
	/**
	 * Each bind gets a new binder that wraps this instance, so clients can call its methods
	 * directly.
	 */
	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder <AudioCacheService> (this);
	}
	
	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind (Intent intent)
	{
		return true;
	}

	/**
	 * Sets up the broadcast manager before anything that sends, then creates the notification
	 * channel, gives the map its status listener and registers the receivers. Each receiver is
	 * registered only while its field is null, so a repeated call cannot register it twice.
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		
		notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O on. Low importance with no lights,
		// vibration, badge or lock-screen content keeps the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel nc = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			
			nc.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			nc.setShowBadge (false);
			nc.enableLights (false);
			nc.enableVibration (false);
			
			notificationManager.createNotificationChannel (nc);
		}
		
		// use a fresh cache if none is set or only the shared empty one
		//
		if ( (cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY) )
			cacheMap = new AudioCacheMap (fileDeleteListener);

		cacheMap.statusListener = statusCallback;
		
		if (downloaderReceiver == null)
		{
			// Download results from FileDownloader: start, finish, progress, cancel and error.
			final IntentFilter filter = new IntentFilter ("com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction ("com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction ("com.drarivel.bestsong.FileDownloader.broadcast.PROGRESS");
			filter.addAction ("com.drarivel.bestsong.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("com.drarivel.bestsong.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver ();
			
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver (downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter ("com.drarivel.bestsong.AudioCacheSaver.broadcast.SAVED");
			
			filter.addAction ("com.drarivel.bestsong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction ("com.drarivel.bestsong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver ();
			
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver (saverReceiver, filter);
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter ("com.drarivel.bestsong.AudioCacheLoader.broadcast.LOADED");
			
			filter.addAction ("com.drarivel.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction ("com.drarivel.bestsong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction ("com.drarivel.bestsong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver ();
			
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver (loaderReceiver, filter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			// Results of the AudioCacheUpdater runs that the download receiver starts for other
			// cache files.
			final IntentFilter filter = new IntentFilter ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.SAVED");
			
			filter.addAction ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver (updaterReceiver, filter);
		}
	}
	
	/**
	 * Receivers are removed first, so no late result touches state being torn down. Unsaved
	 * changes are then saved before the map's listeners are cleared and the map is dropped.
	 */
	@Override
	public void onDestroy ()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged ();
		
		if (cacheMap != null)
		{
			// The map can stay reachable through the static registry, so its listeners are cleared
			// to detach it from this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy ();
	}

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) 
    {
		final String action = intent.getAction ();
				
		if (action.equals ("com.drarivel.bestsong.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals ("com.drarivel.bestsong.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
			// A missing or empty FILENAME falls back to the current cache file. If both are empty,
			// saveFile ignores the request.
			if ( ( (file == null) || (file.length () == 0) )
					&& (currentFile != null) && (currentFile.length () > 0) )
				file = currentFile;

			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start
			// of the last completed save.
			final boolean if_changed = intent.getBooleanExtra ("com.drarivel.bestsong.extra.ONLY_IF_CHANGED", false);
			
			if ( (!if_changed) || (isChangedSinceSave ()) )
				saveFile (file);
		}
		
		else if (action.equals ("com.drarivel.bestsong.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
			// Same fallback as for saving. With no name at all, loadFile returns at once.
			if ( ( (file == null) || (file.length () == 0) )
					&& (currentFile != null) && (currentFile.length () > 0) )
				file = currentFile;

			loadFile (file);
		}
		
		else if (action.equals ("com.drarivel.bestsong.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		
		else if (action.equals ("com.drarivel.bestsong.AudioCache.action.DOWNLOAD"))
		{
			final String from_uri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra ("com.drarivel.bestsong.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra ("com.drarivel.bestsong.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra ("com.drarivel.bestsong.extra.AUTOPLAY_INTENT");
			
			download (from_uri, overwrite, autoplay, autoplayIntent);
		}
		
		else if (action.equals ("com.drarivel.bestsong.AudioCache.action.DELETE"))
		{
			final String from_uri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
			
			// The result is not used here; outcomes reach clients as broadcasts.
			deleteCachedFile (from_uri);
		}
		
		return START_NOT_STICKY;
    }
	
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
	}
	
	@Override
	public void onTaskRemoved (Intent intent)
	{
		super.onTaskRemoved (intent);
	}
	
	/**
	 * Name of the cache file the active map belongs to, empty until activateCache runs. Each
	 * download carries it so its results can be matched back to this cache.
	 */
	String currentFile = "";
	
	/**
	 * Makes filename the active cache. If no map is registered for it, a fresh map is registered
	 * and a load from disk starts; otherwise the registered map is adopted, and with
	 * from_new_disk_version the previous active map is first merged into it.
	 */
	void activateCache (String filename, boolean from_new_disk_version)
	{
		AudioCacheMap other = getCache (filename);
		
		if (other == null)
		{
			cacheMap = new AudioCacheMap (fileDeleteListener);
			cacheMap.statusListener = statusCallback;
			
			registerCache (filename, cacheMap);
			
			loadFile (filename);
		}
		else
		{
			other.deleteListener = fileDeleteListener;
			other.statusListener = statusCallback;
			
			if (from_new_disk_version)
			{
				if ( (cacheMap != null) && (other != cacheMap) )
					other.mergeFrom (cacheMap);
			}
			
			cacheMap = other;
		}
		
		currentFile = filename;
	}
	
	/**
	 * Optional extra receiver of status changes, called after the local broadcast.
	 */
	AudioCacheApi.StatusListener listener;

	LocalBroadcastManager localBroadcastManager;
	
	final void broadcastDownloaded (String from_uri, String to_path)
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FROM_URI", from_uri);
		intent.putExtra ("com.drarivel.bestsong.extra.TO_PATH", to_path);
			
		localBroadcastManager.sendBroadcast (intent);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used where no specific file or text
	 * is at hand.
	 */
	final void broadcastError ()
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FILE", "");
			
		localBroadcastManager.sendBroadcast (intent);

	}
	
	final void broadcastErrorFor (String file, String msg)
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.ERROR_MESSAGE", msg);
		intent.putExtra ("com.drarivel.bestsong.extra.FILE", file);
			
		localBroadcastManager.sendBroadcast (intent);

	}

	final void broadcastDeleted (String from_uri, String to_path)
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FROM_URI", from_uri);
		intent.putExtra ("com.drarivel.bestsong.extra.TO_PATH", to_path);
			
		localBroadcastManager.sendBroadcast (intent);
	}
	
	final void broadcastLoaded (String filename)
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);
			
		localBroadcastManager.sendBroadcast (intent);
	}

	final void broadcastCancelled (String filename)
	{
		final Intent intent = new Intent ();
		
		intent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);
			
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Returns false when nothing is pending or the URI is null.
	 */
	final boolean isPending (String from_uri)
	{
		return ( (pendingDownloads != null) && (from_uri != null) && (pendingDownloads.contains (from_uri)) );
	}
	
	public boolean isTracked (String from_uri)
	{
		boolean rv = false;
		
		if (cacheMap != null)
			rv = cacheMap.isTracked (from_uri);

		return rv;
	}

	/**
	 * Without an active map this returns CacheItem.empty() rather than null; with one it returns
	 * whatever the map gives.
	 */
	public CacheItem getItem (String from_uri)
	{
		CacheItem rv = null;
		
		if (cacheMap != null)
			rv = cacheMap.getItem (from_uri);
		
		else
			rv = CacheItem.empty ();
		
		return rv;
	}
	
	/**
	 * Returns an empty string when no map is active.
	 */
	public String getFilePath (String from_uri)
	{
		String rv = "";
		
		if (cacheMap != null)
			rv = cacheMap.getFilePath (from_uri);
		
		return rv;
	}
	
	public boolean hasFile (String from_uri)
	{
		boolean rv = false;
		
		if (cacheMap != null)
			rv = cacheMap.isDownloaded (from_uri);
		
		return rv;
	}
	
	/**
	 * Handles results from FileDownloader. A result counts for this cache when its
	 * AUDIO_CACHE_FILENAME equals currentFile or the active map already tracks the URI. A finished
	 * download whose name differs from currentFile is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			final String audioCacheFilename = intent.getStringExtra ("com.drarivel.bestsong.extra.AUDIO_CACHE_FILENAME");
			// A download started while another cache file was active carries that file's name, so
			// it does not match here.
			final boolean isCurrentCacheDownload = ( (audioCacheFilename != null) && (audioCacheFilename.equals (currentFile)) );

			if ("com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADING".equals (action))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
				
				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					// Marks the item as downloading, records it as pending and relays the event
					// with its target path.
					if ( (isCurrentCacheDownload) || (cacheMap.isTracked (fromUri)) )
					{
						final String toPath = intent.getStringExtra ("com.drarivel.bestsong.extra.TO_PATH");
												
						cacheMap.setStatus (fromUri, CacheItem.State.DOWNLOADING);
						
						addPendingDownload (fromUri);
						
						final Intent bcintent = new Intent ();
						
						bcintent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.DOWNLOADING");
						bcintent.addCategory (Intent.CATEGORY_DEFAULT);
						bcintent.putExtra ("com.drarivel.bestsong.extra.FROM_URI", fromUri);
						bcintent.putExtra ("com.drarivel.bestsong.extra.TO_PATH", toPath);
						
						localBroadcastManager.sendBroadcast (bcintent);
					}
				}
			}
			
			if ("com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADED".equals (action))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
				
				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					// Records the file as present, fires the autoplay intent if the download asked
					// for one, clears the pending entry and relays the result.
					if ( (isCurrentCacheDownload) || (cacheMap.isTracked (fromUri)) )
					{
						final String toPath = intent.getStringExtra ("com.drarivel.bestsong.extra.TO_PATH");
						
						cacheMap.setDownloaded (fromUri, true);
						cacheMap.setStatus (fromUri, CacheItem.State.DOWNLOADED);
						
						// Taken before the pending entry is removed below, because afterwards
						// isPending would report false.
						final boolean isPending = ( (isCurrentCacheDownload) || (isPending (fromUri)) );
						
						if (intent.getBooleanExtra ("com.drarivel.bestsong.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra ("com.drarivel.bestsong.extra.AUTOPLAY_INTENT");
							
							if (autoplay_intent != null)
								{
								// A cancelled PendingIntent is ignored; the download still counts
								// as done.
								try
									{
									autoplay_intent.send ();
									}
								catch (PendingIntent.CanceledException e)
									{
									}
								}
							}
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove (fromUri);
							
							if (pendingDownloads.isEmpty ())
								pendingDownloads = null;
						}
						
						broadcastDownloaded (fromUri, toPath);
						
						// Only downloads this service counted lower the counter. The last one
						// saves any changes and leaves the foreground state, and the true argument
						// also removes the notification.
						if (isPending)
						{
							// decrement number of pending downloads and
							// if nothing else downloading then stop the 
							// foreground notification
							
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								
								saveIfChanged ();
								
								stopForeground (true);
							}
						}
					}
				
					// Runs whenever the name differs from currentFile, whether or not the active
					// map also tracks the URI. The original extras, plus the cache name, key and
					// path, go to AudioCacheUpdater, whose result returns to
					// AudioCacheUpdaterReceiver.
					if (!isCurrentCacheDownload) {
						String toPath = intent.getStringExtra("com.drarivel.bestsong.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent msgIntent = new Intent("com.drarivel.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along
								// with the rest.
								msgIntent.putExtras(intent.getExtras());
							}
							msgIntent.putExtra("com.drarivel.bestsong.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							msgIntent.putExtra("com.drarivel.bestsong.extra.KEY", fromUri);
							msgIntent.putExtra("com.drarivel.bestsong.extra.PATH", toPath);

							// A service started this way must call startForeground soon after it
							// starts on Android O and later.
							ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
						}
					}
				}
			}
			
			else if ("com.drarivel.bestsong.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
				
				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					if ( (isCurrentCacheDownload) || (cacheMap.isTracked (fromUri)) )
					{
						final long progressBytes = intent.getLongExtra ("com.drarivel.bestsong.extra.PROGRESS_BYTES", 0),
								totalBytes = intent.getLongExtra ("com.drarivel.bestsong.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra ("com.drarivel.bestsong.extra.TO_PATH");
						
						// The notification shows the text after the last '/' or, if there is none,
						// after the last '\\'; a path with neither is shown whole. Example:
						// "/data/cache/song.mp3" gives "song.mp3".
						String name = "";
						
						// Update notification
						if (toPath != null)
						{
							int i = toPath.lastIndexOf ('/');
							
							if (i < 0)
								i = toPath.lastIndexOf ('\\');
							
							name = (i < 0) ?
									toPath :
									toPath.substring (i + 1)
								;
						}
						
						// setProgress takes int values, so the byte counts are cast.
						@SuppressWarnings ("deprecation")
						final Notification notification =
								getDownloadNotificationBuilder ()
										.setContentText (name)
										.setProgress ( (int) totalBytes, (int) progressBytes, false)
										.build ();
				
						// Uses the same id that download passes to startForeground, so this
						// progress replaces that notification.
						notificationManager.notify (R.id.audio_download_notification, notification);
					}
				}
			}
			
			else if ("com.drarivel.bestsong.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");

				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					if ( (isCurrentCacheDownload) || (cacheMap.isTracked (fromUri)) )
					{
						// A cancelled download ends like a finished one as far as the counter
						// goes, but the file is not marked downloaded and no DOWNLOADED broadcast
						// is sent.
						cacheMap.setStatus (fromUri, CacheItem.State.CANCELLED);
						
						if ( (isCurrentCacheDownload) || (isPending (fromUri)) )
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove (fromUri);
								
								if (pendingDownloads.isEmpty ())
									pendingDownloads = null;
							}
							
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								
								saveIfChanged ();
								
								stopForeground (true);
							}
						}
					}
				}
			}
			
			else if ("com.drarivel.bestsong.FileDownloader.broadcast.ERROR".equals (action))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
				
				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					if ( (isCurrentCacheDownload) || (cacheMap.isTracked (fromUri)) )
					{
						// An error message from the downloader is relayed together with the URI;
						// without one, a generic error is sent.
						cacheMap.setStatus (fromUri, CacheItem.State.ERROR);
						
						final String errorMsg = intent.getStringExtra ("com.drarivel.bestsong.extra.ERROR_MESSAGE");
						
						if ( (errorMsg != null) && (errorMsg.length () > 0) )
						{
							final Intent bcintent = new Intent ();
							
							bcintent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.ERROR");
							bcintent.addCategory (Intent.CATEGORY_DEFAULT);
							bcintent.putExtra ("com.drarivel.bestsong.extra.ERROR_MESSAGE", errorMsg);
							bcintent.putExtra ("com.drarivel.bestsong.extra.FILE", fromUri);
							
							localBroadcastManager.sendBroadcast (bcintent);
						}
						
						else
							broadcastError ();
						
						if ( (isCurrentCacheDownload) || (isPending (fromUri)) )
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove (fromUri);

								if (pendingDownloads.isEmpty ())
									pendingDownloads = null;
							}
							
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								
								saveIfChanged ();
								
								stopForeground (true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only results that name the file in savingFile are handled. Each outcome clears savingFile,
	 * which allows the next save, and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			
 			if ("com.drarivel.bestsong.AudioCacheSaver.broadcast.SAVED".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				if ( (filename != null) && (filename.equals (savingFile)) )
				{
					// Recording the time the save started makes isChangedSinceSave false until the
					// next status change; changes made while it ran still count as unsaved.
					lastSaveTime = saveStartTime;
					
					final Intent bcintent = new Intent ();
					
					bcintent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.SAVED");
					bcintent.addCategory (Intent.CATEGORY_DEFAULT);
					bcintent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);
					
					localBroadcastManager.sendBroadcast (bcintent);
					
					savingFile = "";
			
					// A load that was waiting on this save starts now that the save has ended.
					if ( (queuedFile != null) && (queuedFile.length () > 0) )
					{
						loadFile (queuedFile);
						queuedFile = "";
					}
				}
			}
 			
 			else if ("com.drarivel.bestsong.AudioCacheSaver.broadcast.CANCELLED".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				if ( (filename != null) && (filename.equals (savingFile)) )
				{
					broadcastCancelled (filename);
					
					savingFile = "";
			
					if ( (queuedFile != null) && (queuedFile.length () > 0) )
					{
						loadFile (queuedFile);
						queuedFile = "";
					}
				}
			}

 			else if ("com.drarivel.bestsong.AudioCacheSaver.broadcast.ERROR".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				if ( (filename != null) && (filename.equals (savingFile)) )
				{
					broadcastError ();
					
					savingFile = "";
			
					if ( (queuedFile != null) && (queuedFile.length () > 0) )
					{
						loadFile (queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A plain load counts only for the current file and
	 * activates it. A load flagged MERGE_AND_DELETE folds another file's map together with the
	 * active one under the current name, then deletes that other file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			
 			if ("com.drarivel.bestsong.AudioCacheLoader.broadcast.LOADED".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				if ( (filename != null) && (filename.length () > 0) )
				{
					if (intent.getBooleanExtra ("com.drarivel.bestsong.extra.MERGE_AND_DELETE", false))
					{
						boolean success = false;
						
						// Applies only to a file other than the current one whose map is
						// registered under its name; otherwise nothing changes and no LOADED
						// broadcast is sent.
						if ( (filename.length () > 0) && (!filename.equals (currentFile)) )
						{
							final AudioCacheMap otherCache = AudioCacheService.getCache (filename);
							
							if (otherCache != null)
							{
								// take over the loaded cache, merging the current one into it,
								// and keep it under the current file name
								otherCache.deleteListener = fileDeleteListener;
								otherCache.statusListener = statusCallback;
								
								if ( (otherCache != cacheMap) && (cacheMap != null) )
									otherCache.mergeFrom (cacheMap);
								
								cacheMap = otherCache;
								
								registerCache (currentFile, cacheMap);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted in the background and the
								// result is ignored.
								final File file = getFileStreamPath (filename);
								final String filePath = file.getAbsolutePath ();
								
								if (file.exists ())
								{
									final FileDeleteTask.Callback callback = new FileDeleteTask.Callback ()
									{
										@Override
										public final void onComplete (boolean fileDeleted)
										{
										}
									};
									
									final FileDeleteTask eet = new FileDeleteTask (callback);
									
									eet.execute (filePath);
								}
								
								// The name is marked not found and removed from the registry, so
								// isFileNotFound reports it and getCache returns null for it
								// afterwards.
								AudioCacheService.markFileNotFound (AudioCacheService.this, filename);
								
								if ( (filename.length () > 0) && (serviceCaches != null) )
									serviceCaches.remove (filename);
								
								success = true;
							}
						}
						
						if (success)
						{
							// The merge counts as a change, so the next saveIfChanged writes the
							// merged map.
							lastUpdateTime = System.currentTimeMillis ();
							broadcastLoaded (filename);
						}
					}
					else if (filename.equals (currentFile))
					{
						// If no map is registered for this name, activateCache starts another
						// load. loadingFile still holds this name at that point and is cleared
						// only afterwards, so loadFile skips it.
						activateCache (filename, true);
				
						if (filename.equals (queuedFile))
							queuedFile = "";
							
						lastUpdateTime = System.currentTimeMillis ();
						broadcastLoaded (filename);
						
						loadingFile = "";
					}
				}
			}
			
 			else if ("com.drarivel.bestsong.AudioCacheLoader.broadcast.CANCELLED".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				if ( (filename != null) && (filename.equals (loadingFile)) )
				{
					broadcastCancelled (filename);
					
					loadingFile = "";
				}
			}
			
 			else if ("com.drarivel.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");

				// For a merge source, a missing file is recorded persistently. For a normal load
				// it is an error only when it matches the load in flight.
				if (intent.getBooleanExtra ("com.drarivel.bestsong.extra.MERGE_AND_DELETE", false))
				{
					markFileNotFound (AudioCacheService.this, filename);
				}
				else
				{
					if ( (filename != null) && (filename.equals (loadingFile)) )
					{
						broadcastError ();
						
						loadingFile = "";
					}
				}
			}
			
 			else if ("com.drarivel.bestsong.AudioCacheLoader.broadcast.ERROR".equals (action))
			{
				final String filename = intent.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
			
				// Errors while loading a merge source are not reported.
				if (!intent.getBooleanExtra ("com.drarivel.bestsong.extra.MERGE_AND_DELETE", false))
				{
					if ( (filename != null) && (filename.equals (loadingFile)) )
					{
						broadcastError ();
						
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads made for another cache file. SAVED fires
	 * autoplay if requested and always broadcasts DOWNLOADED. If the URI is pending here, it also
	 * clears the entry and lowers the counter, as a finished download does in
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();
			
 			if ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.SAVED".equals (action))
			{
				final String key = intent.getStringExtra ("com.drarivel.bestsong.extra.KEY");
			
				if ( (key != null) && (key.length () > 0) )
				{
					final String path = intent.getStringExtra ("com.drarivel.bestsong.extra.PATH");
					final boolean autoplay_intent = intent.getBooleanExtra ("com.drarivel.bestsong.extra.AUTOPLAY", false);
					
					if (autoplay_intent)
					{
						final PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra ("com.drarivel.bestsong.extra.AUTOPLAY_INTENT");
						
						if (autoplayIntent != null)
							{
							try
								{
								autoplayIntent.send ();
								}
							catch (PendingIntent.CanceledException e)
								{
								}
							}
					}
					
					final boolean isPending = isPending (key);
					
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove (key);
							
							if (pendingDownloads.isEmpty ())
								pendingDownloads = null;
						}

						broadcastDownloaded (key, path);
						
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							
							saveIfChanged ();
							
							stopForeground (true);
						}
					}
					else
					{
						broadcastDownloaded (key, path);
					}
				}
			}
			
 			else if ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
			{
				final String key = intent.getStringExtra ("com.drarivel.bestsong.extra.KEY");
			
				// Cancel and error matter only for a URI still pending here. They lower the
				// counter without sending any broadcast.
				if ( (key != null) && (key.length () > 0) && (isPending (key)) )
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove (key);
						
						if (pendingDownloads.isEmpty ())
							pendingDownloads = null;
					}

					if (--activeDownloads <= 0)
					{
						activeDownloads = 0;
						
						saveIfChanged ();
						
						stopForeground (true);
					}
				}
			}
			
 			else if ("com.drarivel.bestsong.AudioCacheUpdater.broadcast.ERROR".equals (action))
			{
				final String key = intent.getStringExtra ("com.drarivel.bestsong.extra.KEY");
			
				if ( (key != null) && (key.length () > 0) && (isPending (key)) )
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove (key);
						
						if (pendingDownloads.isEmpty ())
							pendingDownloads = null;
					}

					if (--activeDownloads <= 0)
					{
						activeDownloads = 0;
						
						saveIfChanged ();
						
						stopForeground (true);
					}
				}
			}
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file unless the name is blank or that same load is already
	 * in flight. loadingFile is set before the start, so a repeated request is skipped.
	 */
	final void loadFile (String filename)
	{
		if (    (filename == null) ||
				(filename.length () <= 0) ||
				(filename.equals (loadingFile)) )
			return;
	
		final Intent intent = new Intent (this, AudioCacheLoader.class);
		
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);

		loadingFile = filename;
		
		startService (intent);
		
		if (filename.equals (queuedFile))
			queuedFile = "";
	}

	final void saveFile (String filename)
	{
		startSave (filename, cacheMap);
	}
	
	/**
	 * Registers the map under the file name before the saver starts, so getCache returns it for
	 * that name while the save runs. saveStartTime is taken here, not on success, so changes made
	 * during the save stay newer than lastSaveTime.
	 */
	private void startSave (String filename, AudioCacheMap cache)
	{
		if ( (filename == null) || (filename.length () <= 0) || (cache == null) || (filename.equals (savingFile)) )
			return;
	
		final Intent intent = new Intent (this, AudioCacheSaver.class);
		
		registerCache (filename, cache);
		
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);

		savingFile = filename;
		saveStartTime = System.currentTimeMillis ();
		
		ContextCompat.startForegroundService (this, intent);
	}
	
    /**
     * Returns true when the download is already pending, the file is already cached, or a download
     * was started. Returns false with no active map, a blank URI or no network. With overwrite
     * false, an item marked downloaded whose file still exists is set READY and reported as
     * ALREADY_IN_CACHE, and nothing is downloaded.
     */
    @SuppressWarnings ("deprecation")
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
    	if (isPending (fromUri))
    		return true;
    	
		// Notification
		
		final Notification notification = getDownloadNotificationBuilder ()
				.setContentText ("")
				.build ();
		
		{
			if ( (cacheMap != null) && (fromUri != null) && (fromUri.length () > 0) )
			{
				if (!overwrite)
				{
					if (cacheMap.isDownloaded (fromUri))
					{
						final String targetFile = cacheMap.getFilePath (fromUri);
						
						// If the recorded file is gone, control falls through and the file is
						// downloaded again.
						if (new File (targetFile).exists ())
						{
							cacheMap.setStatus (fromUri, CacheItem.State.READY);
							
							final Intent bcintent = new Intent ();
							
							bcintent.setAction ("com.drarivel.bestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
							bcintent.addCategory (Intent.CATEGORY_DEFAULT);
							bcintent.putExtra ("com.drarivel.bestsong.extra.FROM_URI", fromUri);
							bcintent.putExtra ("com.drarivel.bestsong.extra.TO_PATH", targetFile);
								
							localBroadcastManager.sendBroadcast (bcintent);
							
							return true;
						}
					}
				}
				
				if (NetworkChecker.isAvailable ())
				{
					// The status, directory and file name are set before the downloader starts, so
					// TO_PATH below reads the new file name.
					cacheMap.setStatus (fromUri, CacheItem.State.QUEUED);
					
					File directory = new File (cacheMap.getDirectory ());
					directory.mkdirs ();
					
					final String toFile = cacheMap.makeFileName (fromUri);
					
					cacheMap.setFileName (fromUri, toFile);
					
					final Intent intent = new Intent (this, FileDownloader.class);
					
					// Fill download parameters
					intent.putExtra ("com.drarivel.bestsong.extra.FROM_URI", fromUri);
					intent.putExtra ("com.drarivel.bestsong.extra.TO_PATH", cacheMap.getFilePath (fromUri));
					intent.putExtra ("com.drarivel.bestsong.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra ("com.drarivel.bestsong.extra.AUTOPLAY", autoplay);
					// Tagging the download with the current cache name lets the receiver tell
					// results for this cache from results for a cache activated later.
					intent.putExtra ("com.drarivel.bestsong.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra ("com.drarivel.bestsong.extra.TIMESTAMP", System.currentTimeMillis ());
					
					if (autoplayIntent != null)
						intent.putExtra ("com.drarivel.bestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
					
					intent.putExtra ("com.drarivel.bestsong.extra.OVERWRITE", false);
					
					// The downloader is told to reject text/html responses.
					ArrayList <String> mtl = new ArrayList <String> ();

					mtl.add ("text/html");
					
					intent.putStringArrayListExtra ("com.drarivel.bestsong.extra.UNACCEPTABLE_MIME_TYPES", mtl);
						
					// The counter is raised only for a download that starts, so each one has its
					// matching decrement when its result arrives.
					activeDownloads++;
					
					// startForeground comes before startService, so the service is in the
					// foreground while the download runs. Repeated calls with the same id update
					// the same notification.
					startForeground (R.id.audio_download_notification, notification);
					
					startService (intent);
					
					addPendingDownload (fromUri);
					
					return true;
				}
			}
		}
		
		return false;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile (String uri)
    {
    	return download (uri, false, false, null);
    }
        
    /**
     * This setter and the two below do nothing when no map is active.
     */
    public final void setItemStatus (String fromUri, CacheItem.State st)
	{
		if (cacheMap != null)
			cacheMap.setStatus (fromUri, st);
	}

	public final void setItemDownloaded (String fromUri, boolean isDownloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded (fromUri, isDownloaded);
	}

    public final void setItemProgress (String fromUri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress (fromUri, progress);
	}
	
	/**
	 * Returns false with no map, a blank URI, no network, or an item not marked downloaded;
	 * otherwise returns true, even though an existing file is deleted in the background and its
	 * result arrives later through the callback. An item with no recorded path returns true with
	 * nothing changed.
	 */
	public final boolean deleteCachedFile (final String from_uri)
	{
    	if ( (cacheMap == null) || (from_uri == null) || (from_uri.length () <= 0) )
    		return false;
    		
		if ( (!NetworkChecker.isAvailable ()) || (!cacheMap.isDownloaded (from_uri)) )
			return false;
		
		final String path = cacheMap.getFilePath (from_uri);
		
		if ( (path == null) || (path.length () <= 0) )
			return true;
		
		final File file = new File (path);
		
		if (file.exists ())
		{
			final FileDeleteTask.Callback callback = new FileDeleteTask.Callback ()
			{
				@Override
				public final void onComplete (boolean fileDeleted)
				{
					// The service may have been destroyed while the task ran
					if (cacheMap == null)
						return;
					
					if (fileDeleted)
					{
						cacheMap.setDownloaded (from_uri, false);
						
						cacheMap.setStatus (from_uri, CacheItem.State.READY);
						
						broadcastDeleted (from_uri, path);
					}
					else
					{
						broadcastErrorFor (from_uri, getString (R.string.unable_to_delete_file, path));
					}
				}
			};
			
			final FileDeleteTask eet = new FileDeleteTask (callback);
			
			eet.execute (path);
		}
		else
		{			
			// The file is already gone, so the item is just marked not downloaded and READY, with
			// no DELETED broadcast.
			cacheMap.setDownloaded (from_uri, false);
			
			cacheMap.setStatus (from_uri, CacheItem.State.READY);
		}
		
		return true;
	}
}
