/*
 * Plays the tracks of the held playlist through one MediaPlayer at a time, driven by PLAY, PAUSE,
 * STOP, PREV and NEXT intents arriving in onStartCommand. startItem builds a fresh player for a
 * track, picks an asset, a cached copy or the stream, and prepares it asynchronously; onPrepared,
 * onCompletion and onError then move playback on, with onCompletion asking the playlist for the
 * next track. The playlist comes from bound clients through setPlaylist, or from the playlist
 * manager through the static onPlaylistLoaded and onPlaylistExpanded, which find the running
 * service through a static field and post their work to the main thread. setState is the one place
 * that copies the state into the playlist, enters or leaves the foreground and broadcasts
 * STATE_CHANGED.
 */
package com.drarivel.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's folder, a
 * downloaded copy when the shared cache has one, else the stream. Reports its state with local
 * broadcasts and runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Paused can be entered while still preparing; the player is then prepared but not started
	 * until play resumes it.
	 */
	public enum State {Preparing, Playing, Paused, Stopped}

	private static final String ACTION_PLAY = "com.drarivel.bestsong.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.drarivel.bestsong.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.drarivel.bestsong.audio.action.STOP";
	private static final String ACTION_PREV = "com.drarivel.bestsong.audio.action.PREV";
	private static final String ACTION_NEXT = "com.drarivel.bestsong.audio.action.NEXT";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 529167;

	// The running service, for the playlist manager's calls from its worker thread.
	private static volatile AudioService instance;

	// The index that setAutoPlay(true) plays.
	public int trackIndex;

	/**
	 * Runs on the main looper, so the static callbacks touch the service's fields on the same
	 * thread as the service's own callbacks.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/**
	 * -1 when nothing plays or the playing track was not found in a newly set playlist.
	 */
	private int currentIndex = -1;
	/**
	 * Set only by onPrepared for the current player and cleared by releasePlayer; the position,
	 * duration and seek methods use the player only while it is true.
	 */
	private boolean prepared;
	/**
	 * True only when the data source is the network URL, not an asset or a cached copy.
	 */
	private boolean streaming;
	/**
	 * Records whether startForeground succeeded, so leaveForeground calls stopForeground only
	 * after a successful start.
	 */
	private boolean foreground;
	/**
	 * Echoed in every STATE_CHANGED broadcast; a command without the extra keeps the last value.
	 */
	private int playerType;

	// A PLAY for a playlist not held yet waits for onPlaylistLoaded.
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Clears the static field only if it still points here, so a newer instance is not lost.
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		state = State.Stopped;
		leaveForeground();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", playerType);
		// Any command replaces a PLAY that waits for its playlist
		pendingPlaylistId = null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra("com.drarivel.bestsong.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.drarivel.bestsong.extra.PLAYLIST_ID");
			// Example: with playlist "a" held, a PLAY for "b" sends the load intent and waits; a
			// PLAY without an id, or with the held id, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// Ask the playlist manager for the list; onPlaylistLoaded plays the index.
				PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra("com.drarivel.bestsong.extra.PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
						pendingPlaylistId = playlistId;
						pendingIndex = index;
					} catch (PendingIntent.CanceledException e) {
						// reported below
					}
				}
				// Still null when there was no load intent or it was cancelled, since the field
				// was reset above.
				if (pendingPlaylistId == null) {
					broadcastError(getString(R.string.playback_error_no_playlist));
				}
			}
			else {
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			// A pause while preparing takes effect once prepared
			if (state == State.Playing) {
				// A preparing player has not been started, so only a playing one is paused;
				// onPrepared then sees Paused and leaves it unstarted.
				player.pause();
			}
			if (state == State.Playing || state == State.Preparing) {
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		}
		else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// Puts the list back on the track that plays, so next or previous counts from it.
				if (playlist.isValidIndex(currentIndex)) {
					playlist.setCurrentIndex(currentIndex);
				}
				AudioItem item = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceSource.MANUAL) : playlist.previous();
				if (item != null) {
					// next and previous have moved the list's index, so it names the new track.
					startItem(playlist.getCurrentIndex(), item);
				}
			}
		}
		return START_NOT_STICKY;
	}

	/** Hands over a playlist the manager loaded; plays it when a PLAY waits for it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public final void run() {
				// Ignored when no PLAY waits, since any later command cleared the id, or when the
				// loaded list is another one.
				if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.playlistId)) {
					int index = service.pendingIndex;
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(index);
				}
			}
		});
	}

	/**
	 * The manager passes the list from before expansion. It replaces the held list only when it
	 * matches it and has tracks; the activity hands over the expanded list itself.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service == null || expanded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public final void run() {
				// Only a list that matches the held one and has tracks replaces it.
				if (expanded.matches(service.playlist) && expanded.size() > 0) {
					service.setPlaylist(expanded);
				}
			}
		});
	}

	/** Resumes the paused track for a negative index or its own index; otherwise plays the index. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Example: paused on track 3, PLAY with -1 or 3 resumes it, while PLAY with 5 starts track
		// 5; an unprepared track returns to Preparing so onPrepared starts it.
		if (state == State.Paused && (index < 0 || index == currentIndex)) {
			if (prepared) {
				player.start();
				setState(State.Playing);
			}
			else {
				setState(State.Preparing);
			}
			return;
		}
		if (index < 0) {
			// A negative current index in the list becomes 0, the first track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Asking again for the track already playing or preparing does not restart it.
		if ((state == State.Playing || state == State.Preparing) && index == currentIndex) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			startItem(index, item);
		}
	}

	private void startItem(int index, AudioItem item) {
		// Releasing first also clears prepared and streaming for the new track.
		releasePlayer();
		currentIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; with no
				// folder the url alone is the asset path.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// setDataSource has taken the descriptor by then, so it is closed whether or
					// not that call failed.
					fd.close();
				}
			}
			else {
				// A downloaded copy in the shared cache wins over streaming the URL.
				File cached = AudioCacheMap.getSharedCopy(item.url);
				if (cached != null) {
					player.setDataSource(cached.getPath());
				}
				else {
					player.setDataSource(item.url);
					streaming = true;
				}
			}
			broadcast(new Intent("com.drarivel.bestsong.broadcast.TRACK_CHANGED").putExtra("com.drarivel.bestsong.extra.TRACK_INDEX", index));
			broadcast(new Intent("com.drarivel.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.drarivel.bestsong.extra.NOW_PLAYING_TEXT", titleOf(item)));
			// Set before prepareAsync so onPrepared finds Preparing and starts the player.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure opening the source stops playback and broadcasts an error naming the
			// track.
			failPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player already replaced or released are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		if (state == State.Preparing) {
			player.start();
			setState(State.Playing);
		}
	}

	/** At a track's end, advances by the playlist's repeat and shuffle rules, or stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(currentIndex)) {
				playlist.setCurrentIndex(currentIndex);
			}
			// AUTOMATIC lets the playlist apply its repeat and shuffle rules; a null result means
			// the list is done.
			item = playlist.next(Playlist.AdvanceSource.AUTOMATIC);
		}
		if (item != null) {
			startItem(playlist.getCurrentIndex(), item);
		}
		else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			failPlayback();
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void failPlayback() {
		// Read before stopPlayback clears the current item.
		String title = titleOf(currentItem);
		stopPlayback();
		broadcastError(getString(R.string.playback_error, title));
	}

	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		currentIndex = -1;
		setState(State.Stopped);
		// The service stays alive while a PLAY waits for its playlist.
		if (pendingPlaylistId == null) {
			stopSelf();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Preparing keeps whatever foreground status there was; Paused and Stopped leave it.
		if (newState == State.Playing) {
			enterForeground();
		}
		else if (newState != State.Preparing) {
			leaveForeground();
		}
		broadcast(new Intent("com.drarivel.bestsong.broadcast.STATE_CHANGED")
				.putExtra("com.drarivel.bestsong.extra.STATE", newState.name())
				.putExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", playerType));
	}

	private void enterForeground() {
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTitle())
				.setOngoing(true);
		// Without a source activity the notification has no text and opens nothing when tapped.
		if (playlist != null && playlist.source != null) {
			// Reopens the playlist's activity
			Intent intent = new Intent();
			intent.setClassName(this, playlist.source);
			intent.putExtra("fromNotification", true);
			builder.setContentText(playlist.title);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		try {
			startForeground(NOTIFICATION_ID, builder.build());
			foreground = true;
		} catch (IllegalStateException e) {
			// Not allowed from the background: play on without the foreground.
		}
	}

	private void leaveForeground() {
		if (foreground) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			foreground = false;
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		broadcast(new Intent("com.drarivel.bestsong.broadcast.ERROR").putExtra("com.drarivel.bestsong.extra.ERROR_MESSAGE", message));
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Holds the list; a track that is playing keeps playing and is looked up in the new list. */
	public void setPlaylist(Playlist newPlaylist) {
		// The same list again keeps the current index as it is.
		if (newPlaylist == playlist) {
			return;
		}
		playlist = newPlaylist;
		// Example: track 2 playing and found at 4 in the new list gives 4; if absent it stays -1,
		// so a later PLAY of any index starts a track.
		currentIndex = -1;
		if (playlist != null) {
			playlist.playerState = state;
			if (currentItem != null) {
				for (int i = 0, n = playlist.size(); i < n; i++) {
					if (AudioItem.isSameTrack(currentItem, playlist.getItem(i))) {
						currentIndex = i;
						break;
					}
				}
			}
		}
	}

	/** With true, plays trackIndex of the held playlist unless a track is already set. */
	public void setAutoPlay(boolean autoPlay) {
		// Does nothing unless stopped; play also does nothing when no playlist is held.
		if (autoPlay && state == State.Stopped) {
			play(trackIndex);
		}
	}

	public String getTitle() {
		return titleOf(getCurrentItem());
	}

	private static String titleOf(AudioItem item) {
		if (item == null) {
			return "";
		}
		// An item with a null or empty title shows its url.
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	public int getPosition() {
		// -1 when no prepared player exists or playback is stopped.
		return prepared && state != State.Stopped ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared && state != State.Stopped ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean isLoading() {
		return state == State.Preparing;
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	/** The track being prepared, played or paused; null when stopped. */
	public AudioItem getCurrentItem() {
		return state != State.Stopped ? currentItem : null;
	}

	public void seekTo(int ms) {
		if (prepared && state != State.Stopped) {
			// Listeners are told the requested position, not one read back from the player.
			player.seekTo(ms);
			broadcast(new Intent("com.drarivel.bestsong.broadcast.POSITION_CHANGED").putExtra("com.drarivel.bestsong.extra.SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no list, repeat reads as OFF and shuffle as SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Clients use these names to build the command intents that onStartCommand handles.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
