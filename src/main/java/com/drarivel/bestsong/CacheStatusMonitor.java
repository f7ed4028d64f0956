package com.drarivel.bestsong;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes a track list when a cache entry changes. Changes may come from any thread; the
 * refresh runs on the main thread, once for a burst of changes.
 */
public class CacheStatusMonitor implements AudioCacheApi.StatusListener
{
	/** Weak, as the cache service may keep this monitor after the list's activity is gone. */
	private final WeakReference <RecyclerView> listReference;
	private final Handler handler = new Handler (Looper.getMainLooper ());
	private final AtomicBoolean refreshPending = new AtomicBoolean ();
	
	private final Runnable refresh = new Runnable ()
	{
		@Override
		public final void run ()
		{
			// Cleared before the refresh runs, so a change that arrives during it posts another
			// refresh and is not lost.
			refreshPending.set (false);
			
			final RecyclerView list = listReference.get ();
			
			if (list != null)
			{
				final RecyclerView.Adapter <?> adapter = list.getAdapter ();
				
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
		}
	};
	
	public CacheStatusMonitor (RecyclerView list)
	{
		listReference = new WeakReference <RecyclerView> (list);
	}
	
	@Override
	public void onStatusChanged (String key, CacheItem.State state)
	{
		// Only the first change of a burst posts; later ones are covered by the refresh already
		// queued.
		if (refreshPending.compareAndSet (false, true))
			handler.post (refresh);
	}
}
