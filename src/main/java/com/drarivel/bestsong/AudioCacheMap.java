package com.drarivel.bestsong;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by track URL. Every method may be called from any
 * thread (the activity's CacheSyncTask runs in the background); the listener is called outside
 * the lock, on the calling thread.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult (String file, String path, boolean deleted);
	}
	
	/**
	 * It is mutable like any map; a write through it reaches every holder of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap (null);
	
	/** The cache file that every screen shares. */
	static final String SHARED_FILENAME = "audio_cache.dat";
	
	/**
	 * The downloaded copy of a url in the shared cache, or null when there is none or its file
	 * has gone.
	 */
	static File getSharedCopy (String url)
	{
		final AudioCacheMap cache = AudioCacheService.getCache (SHARED_FILENAME);
		
		// Null while the shared file has not been registered, so playback then streams.
		if ( (cache == null) || (!cache.isDownloaded (url)) )
			return null;
		
		// exists() also rules out a pinned entry whose file has been removed.
		final File file = new File (cache.getFilePath (url));
		
		return file.exists () ? file : null;
	}
	
	/**
	 * Guarded by this; mergeFrom takes the other map's lock only while copying its entries.
	 */
	private final Map <String, CacheItem> items = new HashMap <String, CacheItem> ();
	
	/**
	 * Volatile, so a listener set on one thread is seen by the others without the lock.
	 */
	public volatile AudioCacheApi.StatusListener statusListener;
	
	public volatile DeleteListener deleteListener;
	
	public AudioCacheMap (DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
	
	public synchronized boolean isTracked (String url)
	{
		return ( (url != null) && (items.containsKey (url)) );
	}
	
	/**
	 * The entry itself for a tracked URL, else a new empty entry that is not stored.
	 */
	public synchronized CacheItem getItem (String url)
	{
		final CacheItem item = (url != null) ? items.get (url) : null;
		
		// A change to the empty entry is not stored; a change to a tracked entry goes straight
		// into the map, with no lock and no notification.
		return (item != null) ? item : CacheItem.empty ();
	}
	
	public synchronized CacheItem.State getState (String url)
	{
		final CacheItem item = (url != null) ? items.get (url) : null;
		
		return (item != null) ? item.state : CacheItem.State.NONE;
	}
	
	public synchronized boolean isDownloaded (String url)
	{
		final CacheItem item = (url != null) ? items.get (url) : null;
		
		// Downloaded means the pinned flag, whatever the state says.
		return ( (item != null) && (item.pinned) );
	}
	
	/**
	 * The full path of a tracked URL's file, or of a file name as stored in an entry. Empty when
	 * the URL has no file name yet, or when an untracked argument is not a plain file name.
	 */
	public String getFilePath (String urlOrFileName)
	{
		if ( (urlOrFileName == null) || (urlOrFileName.length () <= 0) )
			return "";
		
		String name;
		
		synchronized (this)
		{
			// Looked up first as a URL; an untracked argument is taken as a file name.
			final CacheItem item = items.get (urlOrFileName);
			
			name = (item != null) ? item.filePath : urlOrFileName;
		}
		
		// A name containing '/' gives "" rather than being joined as a subpath.
		if ( (name == null) || (name.length () <= 0) || (name.indexOf ('/') >= 0) )
			return "";
		
		return getDirectory () + "/" + name;
	}
	
	public void setStatus (String url, CacheItem.State state)
	{
		if ( (url == null) || (url.length () <= 0) || (state == null) )
			return;
		
		boolean changed = false;
		
		synchronized (this)
		{
			CacheItem item = items.get (url);
			
			// Setting the same state again notifies nothing.
			if ( (item == null) || (item.state != state) )
			{
				if (item == null)
					item = add (url);
				
				item.state = state;
				changed = true;
			}
		}
		
		// Notified outside the lock, so a listener that calls back into this map or blocks never
		// holds it.
		if (changed)
			notifyChanged (url, state);
	}
	
	/**
	 * Only marks whether the file is there; the state is set apart with setStatus.
	 */
	public void setDownloaded (String url, boolean downloaded)
	{
		if ( (url == null) || (url.length () <= 0) )
			return;
		
		CacheItem.State state = null;
		
		synchronized (this)
		{
			CacheItem item = items.get (url);
			
			if ( (item == null) || (item.pinned != downloaded) )
			{
				if (item == null)
					item = add (url);
				
				item.pinned = downloaded;
				state = item.state;
			}
		}
		
		// Notifies only when the flag changed, with the entry's current state; if that state is
		// null nothing is sent.
		if (state != null)
			notifyChanged (url, state);
	}
	
	public void setProgress (String url, int progress)
	{
		if ( (url == null) || (url.length () <= 0) )
			return;
		
		CacheItem.State state = null;
		
		synchronized (this)
		{
			CacheItem item = items.get (url);
			
			if ( (item == null) || (item.progress != progress) )
			{
				if (item == null)
					item = add (url);
				
				item.progress = progress;
				state = item.state;
			}
		}
		
		if (state != null)
			notifyChanged (url, state);
	}
	
	/**
	 * Never notifies; a null name is stored as an empty one.
	 */
	public synchronized void setFileName (String url, String fileName)
	{
		if ( (url == null) || (url.length () <= 0) )
			return;
		
		CacheItem item = items.get (url);
		
		if (item == null)
			item = add (url);
		
		item.filePath = (fileName != null) ? fileName : "";
	}
	
	/**
	 * Adds the other map's entries that this one lacks. For a URL both hold, a file that only the
	 * other one has downloaded is taken over, so no download is forgotten.
	 */
	public void mergeFrom (AudioCacheMap other)
	{
		if ( (other == null) || (other == this) )
			return;
		
		// Copied under the other map's lock alone, never holding both locks, so two maps merging
		// into each other cannot deadlock.
		final Map <String, CacheItem> theirs = new LinkedHashMap <String, CacheItem> ();
		
		synchronized (other)
		{
			for (Map.Entry <String, CacheItem> e : other.items.entrySet ())
				theirs.put (e.getKey (), copy (e.getValue ()));
		}
		
		final Map <String, CacheItem.State> changed = new LinkedHashMap <String, CacheItem.State> ();
		
		synchronized (this)
		{
			for (Map.Entry <String, CacheItem> e : theirs.entrySet ())
			{
				final CacheItem mine = items.get (e.getKey ()),
						their = e.getValue ();
				
				// An entry present here keeps its state and progress; only a download is taken
				// over from the other map.
				if (mine == null)
				{
					items.put (e.getKey (), their);
					changed.put (e.getKey (), their.state);
				}
				else if ( (their.pinned) && (!mine.pinned) )
				{
					mine.pinned = true;
					// The file name travels with the downloaded flag, replacing this entry's own.
					mine.filePath = their.filePath;
					changed.put (e.getKey (), mine.state);
				}
			}
		}
		
		for (Map.Entry <String, CacheItem.State> e : changed.entrySet ())
			notifyChanged (e.getKey (), e.getValue ());
	}
	
	/**
	 * The folder of the downloaded files, on external storage.
	 */
	public String getDirectory ()
	{
		// Built from the external storage root, not from a Context, so every map resolves to this
		// one folder.
		return new File (Environment.getExternalStorageDirectory (), "Android/data/com.drarivel.bestsong/files/audio_cache").getAbsolutePath ();
	}
	
	/**
	 * A file name for the URL's download: the URL's last path segment made safe, a hash of the
	 * whole URL, and the segment's extension, e.g. "remote_sample_3f2a91c0.mp3". The same URL
	 * always gets the same name.
	 */
	public String makeFileName (String url)
	{
		String name = (url != null) ? url : "";
		
		int end = name.indexOf ('?');
		final int fragment = name.indexOf ('#');
		
		// Cuts at whichever of '?' or '#' comes first; with no '?', end takes the fragment's
		// index, which is -1 when there is none.
		if ( (end < 0) || ( (fragment >= 0) && (fragment < end) ) )
			end = fragment;
		
		if (end >= 0)
			name = name.substring (0, end);
		
		name = name.substring (name.lastIndexOf ('/') + 1);
		
		String extension = "";
		final int dot = name.lastIndexOf ('.');
		
		// dot > 0 keeps a leading dot in the name, so ".mp3" becomes the name "_mp3" with no
		// extension.
		if (dot > 0)
		{
			extension = name.substring (dot).toLowerCase (Locale.ROOT);
			name = name.substring (0, dot);
			
			// One to five letters or digits are kept, e.g. ".flac"; ".verylong" is dropped, and
			// the name loses it either way.
			if (!extension.matches ("\\.[a-z0-9]{1,5}"))
				extension = "";
		}
		
		name = name.replaceAll ("[^A-Za-z0-9_-]", "_");
		
		// At most 40 characters before the suffix, so a whole name is at most 40 + 9 + 6 = 55.
		if (name.length () > 40)
			name = name.substring (0, 40);
		
		if (name.length () <= 0)
			name = "audio";
		
		// The hash tells apart URLs with the same last segment; a negative hash prints as two's
		// complement, e.g. -1 gives "ffffffff".
		return name + "_" + String.format (Locale.ROOT, "%08x", (url != null) ? url.hashCode () : 0) + extension;
	}
	
	/**
	 * Reads a cache file's entries into this map.
	 */
	public void read (DataInputStream in) throws IOException
	{
		final int count = in.readInt ();
		
		if (count < 0)
			throw new IOException ("Bad audio cache entry count " + count);
		
		// Gathered apart and added only once the whole file is read, so a truncated file changes
		// nothing here.
		final Map <String, CacheItem> loaded = new HashMap <String, CacheItem> ();
		
		for (int i = 0; i < count; i++)
		{
			final String url = in.readUTF ();
			final CacheItem item = new CacheItem ();
			
			item.pinned = in.readBoolean ();
			
			final String state = in.readUTF ();
			
			try
			{
				item.state = CacheItem.State.valueOf (state);
			}
			catch (IllegalArgumentException e)
			{
				// An unknown state name loads as NONE instead of failing the whole file.
				item.state = CacheItem.State.NONE;
			}
			
			item.filePath = in.readUTF ();
			item.progress = in.readInt ();
			
			loaded.put (url, item);
		}
		
		synchronized (this)
		{
			// Loaded entries replace existing ones for the same URL; others are kept.
			items.putAll (loaded);
		}
	}
	
	/**
	 * Writes every entry: URL, downloaded flag, state name, file name, progress.
	 */
	public synchronized void write (DataOutputStream out) throws IOException
	{
		// read() expects exactly this field order.
		out.writeInt (items.size ());
		
		for (Map.Entry <String, CacheItem> e : items.entrySet ())
		{
			final CacheItem item = e.getValue ();
			
			out.writeUTF (e.getKey ());
			out.writeBoolean (item.pinned);
			// name() needs a non-null state; read() always sets one.
			out.writeUTF (item.state.name ());
			out.writeUTF ( (item.filePath != null) ? item.filePath : "");
			out.writeInt (item.progress);
		}
	}
	
	private CacheItem add (String url)
	{
		final CacheItem item = new CacheItem ();
		
		items.put (url, item);
		
		return item;
	}
	
	/**
	 * The copy is detached, so later changes in the other map do not reach entries merged here.
	 */
	private static CacheItem copy (CacheItem item)
	{
		final CacheItem rv = new CacheItem ();
		
		rv.pinned = item.pinned;
		rv.state = item.state;
		rv.filePath = item.filePath;
		rv.progress = item.progress;
		
		return rv;
	}
	
	private void notifyChanged (String url, CacheItem.State state)
	{
		final AudioCacheApi.StatusListener listener = statusListener;
		
		if (listener != null)
			listener.onStatusChanged (url, state);
	}
}
