package com.drarivel.bestsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service, so
 * a small notification shows while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Distinct from AudioCacheUpdater's 0x5a7f, so the two services' notifications do not replace
	 * each other.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;
	
	public AudioCacheSaver ()
	{
		super ("AudioCacheSaver");
	}
	
	/**
	 * The notification of a foreground cache service, on the cache service's channel.
	 */
	static Notification buildNotification (Context context)
	{
		// Ongoing with no timestamp; AudioCacheUpdater shows the same notification.
		return new NotificationCompat.Builder (context, "audio_cache")
				.setContentTitle (context.getString (R.string.audio_manager_notification_channel))
				.setCategory (NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon (android.R.drawable.stat_notify_sync)
				.setOngoing (true)
				.setShowWhen (false)
				.build ();
	}
	
	/**
	 * Writes the map to a temporary file beside the target, then renames it over the target, so a
	 * failed write leaves the old file whole.
	 */
	static void writeFile (Context context, String filename, AudioCacheMap cache) throws IOException
	{
		final File file = context.getFileStreamPath (filename);
		// Created in the target's own folder, so renameTo stays on one file system.
		final File temp = File.createTempFile (file.getName () + ".", ".tmp", file.getParentFile ());
		final FileOutputStream fos = new FileOutputStream (temp);
		boolean written = false;
		
		try
		{
			final DataOutputStream out = new DataOutputStream (new BufferedOutputStream (fos));
			
			cache.write (out);
			out.flush ();
			// Synced to disk before the rename, so a crash cannot leave a renamed but unwritten
			// file.
			fos.getFD ().sync ();
			
			written = true;
		}
		finally
		{
			// out was flushed before this, so closing fos alone is enough; on failure the partial
			// temp file is removed.
			fos.close ();
			
			if (!written)
				temp.delete ();
		}
		
		// On a failed rename the temp file is removed and the old target is left as it was.
		if (!temp.renameTo (file))
		{
			temp.delete ();
			
			throw new IOException ("Unable to rename " + temp + " to " + file);
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Each start through startForegroundService must be answered with startForeground.
		startForeground (NOTIFICATION_ID, buildNotification (this));
		
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy ()
	{
		// Removes the notification once every queued intent has been handled.
		stopForeground (true);
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent request)
	{
		if (request == null)
			return;
		
		final String filename = request.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
		// With no registered map nothing is written, and ERROR is sent.
		final AudioCacheMap cache = AudioCacheService.getCache (filename);
		String action = "com.drarivel.bestsong.AudioCacheSaver.broadcast.ERROR";
		
		if (cache != null)
		{
			try
			{
				writeFile (this, filename, cache);
				
				action = "com.drarivel.bestsong.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// reported as ERROR
			}
		}
		
		final Intent intent = new Intent (action);
		
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Unlike the loader, no MERGE_AND_DELETE is echoed.
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);
		
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
