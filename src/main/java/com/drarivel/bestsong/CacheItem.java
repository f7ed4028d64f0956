package com.drarivel.bestsong;

/**
 * One entry of an AudioCacheMap: the cache state of a single track URL.
 */
public class CacheItem
{
	/**
	 * One set for the download states and the playback states that the list shows for a track.
	 */
	public enum State
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	/** True while the track's file is downloaded and kept in the cache folder. */
	public boolean pinned;
	
	/**
	 * A new entry starts as NONE, unpinned, with an empty file name and zero progress.
	 */
	public State state = State.NONE;
	
	/** Name of the file in the cache folder (not a full path); empty when none was chosen. */
	public String filePath = "";
	
	public int progress;
	
	/**
	 * A fresh entry each call, so a caller that changes it does not change anyone else's.
	 */
	public static CacheItem empty ()
	{
		return new CacheItem ();
	}
}
