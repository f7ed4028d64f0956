package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: SET_DOWNLOADED marks KEY
 * downloaded, with the file name of PATH, in AUDIO_CACHE_FILENAME (its registered map, else the
 * file read from disk, else a new map) and saves that file. Broadcasts SAVED or ERROR carrying all
 * the request's extras. Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 0x5a7f;
	
	public AudioCacheUpdater ()
	{
		super ("AudioCacheUpdater");
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Each start is answered with startForeground at once, before the queued work runs.
		startForeground (NOTIFICATION_ID, AudioCacheSaver.buildNotification (this));
		
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy ()
	{
		stopForeground (true);
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent request)
	{
		// Any other action is dropped without a broadcast.
		if ( (request == null) || (!"com.drarivel.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals (request.getAction ())) )
			return;
		
		final String filename = request.getStringExtra ("com.drarivel.bestsong.extra.AUDIO_CACHE_FILENAME"),
				key = request.getStringExtra ("com.drarivel.bestsong.extra.KEY"),
				path = request.getStringExtra ("com.drarivel.bestsong.extra.PATH");
		String action = "com.drarivel.bestsong.AudioCacheUpdater.broadcast.ERROR";
		
		if ( (filename != null) && (filename.length () > 0) && (key != null) && (key.length () > 0)
				&& (path != null) && (path.length () > 0) )
		{
			try
			{
				// A registered map is changed in place, so its listener hears of the download; a
				// map read here has none.
				AudioCacheMap cache = AudioCacheService.getCache (filename);
				
				if (cache == null)
				{
					try
					{
						cache = AudioCacheLoader.readFile (this, filename);
					}
					catch (FileNotFoundException e)
					{
						// Only a missing file starts a new map; any other read error aborts with
						// ERROR, so the file is not overwritten.
						cache = new AudioCacheMap (null);
					}
				}
				
				// Only the file name is kept, so getFilePath later resolves it inside
				// getDirectory().
				cache.setFileName (key, new File (path).getName ());
				// The file name is set before the flag and state, so a listener told of the change
				// already finds it.
				cache.setDownloaded (key, true);
				cache.setStatus (key, CacheItem.State.DOWNLOADED);
				
				AudioCacheSaver.writeFile (this, filename, cache);
				
				action = "com.drarivel.bestsong.AudioCacheUpdater.broadcast.SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// reported as ERROR
			}
		}
		
		final Intent intent = new Intent (action);
		
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		
		// Every request extra is echoed, so receivers can tell which key and file the result is
		// for.
		if (request.getExtras () != null)
			intent.putExtras (request.getExtras ());
		
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
