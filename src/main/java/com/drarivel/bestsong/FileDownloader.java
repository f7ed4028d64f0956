package com.drarivel.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time. The body goes to
 * TO_PATH + ".part", renamed to TO_PATH once complete. Every broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) carries all the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * A stalled connect or read throws a SocketTimeoutException, an IOException, so the download
	 * ends with ERROR.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000,
			READ_TIMEOUT_MS = 15000;
	/**
	 * Half a second in nanoseconds, so at most about two PROGRESS broadcasts a second.
	 */
	private static final long PROGRESS_INTERVAL_NS = 500000000L;
	
	/**
	 * The latest cancel time for each URL. Written on the main thread by onStartCommand, read by
	 * the worker thread before and during each download.
	 */
	private final Map <String, Long> cancelTimes = new ConcurrentHashMap <String, Long> ();
	
	private LocalBroadcastManager broadcaster;
	
	public FileDownloader ()
	{
		super ("FileDownloader");
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		
		broadcaster = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL is acted on here on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the download it cancels.
			if ("com.drarivel.bestsong.FileDownloader.action.CANCEL".equals (intent.getAction ()))
			{
				final String fromUri = intent.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI");
				// A cancel without a time covers every request for the URL stamped up to now.
				final long timestamp = intent.getLongExtra ("com.drarivel.bestsong.extra.TIMESTAMP", System.currentTimeMillis ());
				
				if ( (fromUri != null) && (fromUri.length () > 0) )
				{
					final Long previous = cancelTimes.get (fromUri);
					
					// Only a later cancel time replaces the stored one, so a late-arriving older
					// cancel cannot narrow its reach.
					if ( (previous == null) || (previous < timestamp) )
						cancelTimes.put (fromUri, timestamp);
				}
			}
			// A request without a time counts as made when it arrives.
			else if (!intent.hasExtra ("com.drarivel.bestsong.extra.TIMESTAMP"))
				intent.putExtra ("com.drarivel.bestsong.extra.TIMESTAMP", System.currentTimeMillis ());
		}
		
		// CANCEL is queued as well, and ignored by onHandleIntent, so the service stops only after
		// the requests queued before it.
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent (Intent request)
	{
		if ( (request == null) || ("com.drarivel.bestsong.FileDownloader.action.CANCEL".equals (request.getAction ())) )
			return;
		
		final String fromUri = request.getStringExtra ("com.drarivel.bestsong.extra.FROM_URI"),
				toPath = request.getStringExtra ("com.drarivel.bestsong.extra.TO_PATH");
		// A 0 here would be covered by any stored cancel for the URL.
		final long timestamp = request.getLongExtra ("com.drarivel.bestsong.extra.TIMESTAMP", 0);
		
		if ( (fromUri == null) || (fromUri.length () <= 0) || (toPath == null) || (toPath.length () <= 0) )
		{
			broadcastError (request, "Nothing to download");
			return;
		}
		
		// Checked before connecting, so a request cancelled while queued makes no network call.
		if (isCancelled (fromUri, timestamp))
		{
			broadcast (request, "com.drarivel.bestsong.FileDownloader.broadcast.CANCELLED");
			return;
		}
		
		final File target = new File (toPath);
		
		// A complete earlier download is kept unless OVERWRITE asks for a fresh copy.
		if ( (!request.getBooleanExtra ("com.drarivel.bestsong.extra.OVERWRITE", false)) && (target.isFile ()) && (target.length () > 0) )
		{
			broadcast (request, "com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADED");
			return;
		}
		
		broadcast (request, "com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADING");
		
		// A separate file keeps a partial body from passing the complete-file check above.
		final File part = new File (toPath + ".part");
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		
		try
		{
			final File folder = target.getParentFile ();
			
			if (folder != null)
				folder.mkdirs ();
			
			final URLConnection urlConnection = new URL (fromUri).openConnection ();
			
			if (!(urlConnection instanceof HttpURLConnection))
				throw new IOException ("Not an HTTP address: " + fromUri);
			
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout (CONNECT_TIMEOUT_MS);
			connection.setReadTimeout (READ_TIMEOUT_MS);
			// HttpURLConnection follows redirects only within one protocol, not between http and
			// https.
			connection.setInstanceFollowRedirects (true);
			
			final String accept = request.getStringExtra ("com.drarivel.bestsong.extra.ACCEPT_HEADER");
			
			if ( (accept != null) && (accept.length () > 0) )
				connection.setRequestProperty ("Accept", accept);
			
			// This sends the request; any code but 200, other 2xx codes included, is an error.
			final int code = connection.getResponseCode ();
			final String contentType = connection.getContentType ();
			
			if (code != HttpURLConnection.HTTP_OK)
			{
				error = "HTTP " + code + " for " + fromUri;
			}
			else if (isUnacceptable (contentType, request.getStringArrayListExtra ("com.drarivel.bestsong.extra.UNACCEPTABLE_MIME_TYPES")))
			{
				error = "Unacceptable content type " + contentType + " for " + fromUri;
			}
			else
			{
				// -1 when the server sends no length; the completeness check below is then
				// skipped.
				final long totalBytes = connection.getContentLengthLong ();
				long progressBytes = 0,
						lastProgressTime = System.nanoTime ();
				
				final InputStream in = connection.getInputStream ();
				
				try
				{
					final OutputStream out = new FileOutputStream (part);
					
					try
					{
						final byte [] buffer = new byte [16384];
						int n;
						
						broadcastProgress (request, 0, totalBytes);
						
						// Cancel is checked once per read, so it takes effect only after the read
						// under way returns.
						while ( (n = in.read (buffer)) >= 0)
						{
							if (isCancelled (fromUri, timestamp))
							{
								cancelled = true;
								break;
							}
							
							out.write (buffer, 0, n);
							progressBytes += n;
							
							if (System.nanoTime () - lastProgressTime >= PROGRESS_INTERVAL_NS)
							{
								lastProgressTime = System.nanoTime ();
								broadcastProgress (request, progressBytes, totalBytes);
							}
						}
					}
					finally
					{
						out.close ();
					}
				}
				finally
				{
					in.close ();
				}
				
				if (!cancelled)
				{
					// A body shorter than the announced length is an error, e.g. 9000 of 10000
					// bytes, and the part file is deleted.
					if ( (totalBytes >= 0) && (progressBytes < totalBytes) )
					{
						error = "Download of " + fromUri + " ended after " + progressBytes + " of " + totalBytes + " bytes";
					}
					else
					{
						broadcastProgress (request, progressBytes, totalBytes);
						
						// Only this rename makes the file appear under TO_PATH.
						if (!part.renameTo (target))
							error = "Unable to write " + toPath;
					}
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Some exceptions carry no message, so their class name is reported instead.
			error = (e.getMessage () != null) ? e.getMessage () : e.toString ();
		}
		finally
		{
			if (connection != null)
				connection.disconnect ();
		}
		
		if (cancelled)
		{
			// The part file is removed on cancel and on every error, a failed rename included.
			part.delete ();
			broadcast (request, "com.drarivel.bestsong.FileDownloader.broadcast.CANCELLED");
		}
		else if (error != null)
		{
			part.delete ();
			broadcastError (request, error);
		}
		else
		{
			broadcast (request, "com.drarivel.bestsong.FileDownloader.broadcast.DOWNLOADED");
		}
	}
	
	/**
	 * True when a cancel for the URL came at or after the time of the request.
	 */
	private boolean isCancelled (String fromUri, long timestamp)
	{
		final Long cancelTime = cancelTimes.get (fromUri);
		
		return ( (cancelTime != null) && (timestamp <= cancelTime) );
	}
	
	/**
	 * Compares the media type without its parameters, e.g. "text/html; charset=utf-8" as
	 * "text/html", ignoring case.
	 */
	private static boolean isUnacceptable (String contentType, List <String> unacceptableTypes)
	{
		// A response without a content type, or a request without a list, is accepted.
		if ( (contentType == null) || (unacceptableTypes == null) )
			return false;
		
		final int semicolon = contentType.indexOf (';');
		final String type = ( (semicolon >= 0) ? contentType.substring (0, semicolon) : contentType).trim ().toLowerCase (Locale.ROOT);
		
		for (String unacceptable : unacceptableTypes)
		{
			if ( (unacceptable != null) && (type.equals (unacceptable.trim ().toLowerCase (Locale.ROOT))) )
				return true;
		}
		
		return false;
	}
	
	private Intent resultIntent (Intent request, String action)
	{
		final Intent intent = new Intent (action);
		final Bundle extras = request.getExtras ();
		
		// Receivers' filters must list CATEGORY_DEFAULT, as a filter matches only if it holds
		// every category of the intent.
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		
		if (extras != null)
			intent.putExtras (extras);
		
		return intent;
	}
	
	private void broadcast (Intent request, String action)
	{
		broadcaster.sendBroadcast (resultIntent (request, action));
	}
	
	/** An unknown total is sent as 0. */
	private void broadcastProgress (Intent request, long progressBytes, long totalBytes)
	{
		final Intent intent = resultIntent (request, "com.drarivel.bestsong.FileDownloader.broadcast.PROGRESS");
		
		intent.putExtra ("com.drarivel.bestsong.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra ("com.drarivel.bestsong.extra.TOTAL_BYTES", Math.max (totalBytes, 0));
		
		broadcaster.sendBroadcast (intent);
	}
	
	private void broadcastError (Intent request, String message)
	{
		final Intent intent = resultIntent (request, "com.drarivel.bestsong.FileDownloader.broadcast.ERROR");
		
		intent.putExtra ("com.drarivel.bestsong.extra.ERROR_MESSAGE", message);
		
		broadcaster.sendBroadcast (intent);
	}
}
