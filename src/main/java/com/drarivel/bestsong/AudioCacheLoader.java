package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (in the app's private files) into a new map and registers it with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader ()
	{
		super ("AudioCacheLoader");
	}
	
	/**
	 * A new map holding the file's entries; no listener is set.
	 */
	static AudioCacheMap readFile (Context context, String filename) throws IOException
	{
		// openFileInput throws IllegalArgumentException for a name with a path separator;
		// onHandleIntent reports it as ERROR.
		final DataInputStream in = new DataInputStream (new BufferedInputStream (context.openFileInput (filename)));
		
		try
		{
			// Filled apart from any registered map, so a failed read registers nothing.
			final AudioCacheMap cache = new AudioCacheMap (null);
			
			cache.read (in);
			
			return cache;
		}
		finally
		{
			in.close ();
		}
	}
	
	@Override
	protected void onHandleIntent (Intent request)
	{
		if (request == null)
			return;
		
		final String filename = request.getStringExtra ("com.drarivel.bestsong.extra.FILENAME");
		// Starts as ERROR, so a missing or empty FILENAME is reported as ERROR as well.
		String action = "com.drarivel.bestsong.AudioCacheLoader.broadcast.ERROR";
		
		if ( (filename != null) && (filename.length () > 0) )
		{
			try
			{
				AudioCacheService.registerCache (filename, readFile (this, filename));
				
				action = "com.drarivel.bestsong.AudioCacheLoader.broadcast.LOADED";
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, which it extends, so a missing file reports
				// FILE_NOT_FOUND rather than ERROR.
				action = "com.drarivel.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// unreadable file, or a name that is not a plain file name
			}
		}
		
		final Intent intent = new Intent (action);
		
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.drarivel.bestsong.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only echoed back; this service neither merges nor deletes anything.
		intent.putExtra ("com.drarivel.bestsong.extra.MERGE_AND_DELETE", request.getBooleanExtra ("com.drarivel.bestsong.extra.MERGE_AND_DELETE", false));
		
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
