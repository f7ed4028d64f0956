package com.drarivel.bestsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask <String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete (boolean deleted);
	}
	
	private final Callback callback;
	
	public FileDeleteTask (Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground (String... paths)
	{
		boolean deleted = true;
		
		for (String path : paths)
		{
			// Null or empty paths are skipped and do not count as failures; with no paths at all
			// the result is true.
			if ( (path == null) || (path.length () <= 0) )
				continue;
			
			final File file = new File (path);
			
			// A file that is already gone counts as deleted.
			if ( (!file.delete ()) && (file.exists ()) )
				deleted = false;
		}
		
		return deleted;
	}
	
	@Override
	protected void onPostExecute (Boolean deleted)
	{
		if (callback != null)
			callback.onComplete (deleted);
	}
}
