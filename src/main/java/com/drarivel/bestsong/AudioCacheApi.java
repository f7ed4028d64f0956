package com.drarivel.bestsong;

public interface AudioCacheApi
{
	/**
	 * Told of every change to a cache entry; it may be called on any thread.
	 */
	interface StatusListener
	{
		/**
		 * key is the entry's URL; progress and downloaded-flag changes pass the entry's unchanged
		 * state.
		 */
		void onStatusChanged (String key, CacheItem.State state);
	}
}
