/*
 * Fills rows from the playlist: onCreateViewHolder inflates the row layout, and onBindViewHolder
 * reads the item at the position, makes it bold when it equals the playlist's current index, and
 * asks getCacheStateText for a label from the shared audio cache. Nothing is copied out of the
 * playlist, so changes show only when rows are bound again. Taps and long presses pass the bound
 * position to the two listeners given to the constructor.
 */
package com.drarivel.bestsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per playlist item: title, description and the cache state of a track the shared
 * cache tracks. The current track is shown in bold. A tap plays the track; a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the three text views once per inflated row, so a rebind skips the view search.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;
		final TextView cacheStateView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
			cacheStateView = (TextView) itemView.findViewById(R.id.track_row_cache_state);
		}
	}

	/**
	 * May be null, which getItemCount counts as no rows; assigning it directly skips the refresh
	 * that setPlaylist does.
	 */
	public Playlist playlist;
	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		if (item == null) {
			return;
		}
		boolean current = position == playlist.getCurrentIndex();
		// A null or empty title shows the URL instead.
		holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		// Both typefaces are set because a recycled holder may still be bold from the row it
		// showed before.
		holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		setText(holder.descriptionView, item.description);
		// A null label, as for an untracked URL, hides the view through setText.
		setText(holder.cacheStateView, getCacheStateText(item.url));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// This is the position captured at bind time, not one read again on click.
				clickListener.onTrackClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		});
		holder.itemView.setLongClickable(true);
	}

	/** The cache state of a tracked URL, or null when there is nothing to show. */
	private String getCacheStateText(String url) {
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILENAME);
		// A missing cache, a null URL or an untracked URL each give no label.
		if (cache == null || url == null || !cache.isTracked(url)) {
			return null;
		}
		// A finished download wins over whatever state the entry holds.
		if (cache.isDownloaded(url)) {
			return context.getString(R.string.playback_cache_downloaded);
		}
		CacheItem.State state = cache.getState(url);
		if (state == null) {
			return null;
		}
		switch (state) {
		case QUEUED:
			return context.getString(R.string.playback_cache_queued);
		case DOWNLOADING:
			return context.getString(R.string.playback_cache_downloading);
		case CANCELLED:
			return context.getString(R.string.playback_cache_cancelled);
		case ERROR:
			return context.getString(R.string.playback_cache_error);
		// Any other state also gives null, which hides the label.
		default:
			return null;
		}
	}

	/**
	 * Shows non-empty text; null or "" sets GONE, so the view takes no space in the row.
	 */
	private static void setText(TextView view, String text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}
}
