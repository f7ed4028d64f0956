/*
 * Runs a playlist screen that lists tracks in a RecyclerView, controls playback through a bound
 * AudioService, and shows per-track download state from a bound AudioCacheService. The playlist is
 * either built at once from string-array resources or loaded and expanded by
 * Audio529167_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * saves an expandable playlist, cancels the cache sync, unbinds and unregisters them. The activity
 * and the service can share one Playlist object: a matching service list is adopted, otherwise the
 * activity's list is handed over. Ringtone, notification and alarm actions pass through a
 * write-settings check and a storage permission request, and pendingRequestCode and
 * pendingRequestType carry the choice across those asynchronous callbacks.
 */
package com.drarivel.bestsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * refreshList passes this activity to the PlaylistAdapter for its roles, so row taps and row
 * context menus come back here as onTrackClick and onCreateTrackContextMenu, and player buttons
 * come back as onClick.
 */
public class Audio529167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	// Dialog ids
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Both ids go through the showDialog, onCreateDialog and onPrepareDialog path: INFO_TASK is
	 * the progress dialog whose preparation starts the metadata query, and TRACK_INFO_DIALOG shows
	 * the result.
	 */
	static final int INFO_TASK = 3;

	// Permission and settings request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The three sound codes are used as permission request codes and are stored in
	 * pendingRequestCode; onRequestPermissionsResult and requestSetSound switch on them to pick
	 * the RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this code
	 * and then resumes the stored sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int ACTION_SET_RINGTONE = 1;
	/**
	 * Each context menu item stores its action as the group id and the playlist index as the item
	 * id, and onContextItemSelected reads them back that way, so these values must stay distinct
	 * from each other.
	 */
	private static final int ACTION_SET_NOTIFICATION = 2;
	private static final int ACTION_SET_ALARM = 3;
	private static final int ACTION_SHARE_TRACK = 4;
	private static final int ACTION_INFO_TASK = 6;
	private static final int ACTION_TRACK_INITIATE_DOWNLOAD = 11;
	private static final int ACTION_TRACK_DOWNLOAD_ONLY = 12;
	private static final int ACTION_TRACK_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_TRACK_PLAY_ONLY = 14;
	private static final int ACTION_TRACK_PLAY_NOW = 15;
	private static final int ACTION_TRACK_PAUSE = 16;
	private static final int ACTION_TRACK_STOP = 17;
	private static final int ACTION_TRACK_PLAY_FROM_START = 18;
	private static final int ACTION_TRACK_DELETE_FILE = 19;

	/**
	 * Actions sent to Audio529167_PlaylistManager; the outcomes return as the PlaylistManager
	 * broadcasts registered in onStart.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.drarivel.bestsong.Audio529167.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = "com.drarivel.bestsong.Audio529167.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.drarivel.bestsong.Audio529167.PlaylistManager.action.SAVE";

	/**
	 * Name under which the manager loads, saves, and after expansion saves the stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio529167_playlist.json";
	/**
	 * This per-activity cache file is merged into SHARED_CACHE_FILENAME, which cacheConnection
	 * switches the cache service to on each bind.
	 */
	private static final String CACHE_FILENAME = "Audio529167_cache.dat";
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Given to every playlist this activity builds, both from resources in onCreate and for
	 * expansion.
	 */
	private static final String PLAYLIST_ID = "Audio529167/playlist_969562_850642_529167";

	// Milliseconds in a day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// -- STATE VALUES ----------------------------------

	private static boolean sEnabled = true;

	/**
	 * Set only when onToolbarSwatchReady supplies a primary color other than -1, and then used as
	 * the background of the player controls.
	 */
	private int toolbarColor;

	// Activity helper objects.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Obtained in onCreate; every receiver here is registered on this in-process manager and
	 * unregistered from it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	// Components
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Set true as soon as the bind is requested in onStart, not when the connection arrives, so
	 * onStop unbinds even if onServiceConnected has not run yet.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on each cache connection and installed as the cache service's listener; cleared when
	 * the service disconnects.
	 */
	private CacheStatusMonitor cacheMonitor;

	// AsyncTask to sync the playlist with the cache.
	private CacheSyncTask cacheTask;

	// State
	private String statusText;
	private boolean playlistExpandable;			// if true, expand playlist items using Intent service
	private boolean refreshAction;				// if true, display the refresh action item
	boolean showingTrackInfo;					// if true, showing the track info dialog
	private boolean needsRefresh;				// set if needed to refresh the player
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainedInstance;
	/**
	 * Set when the refresh progress view was requested before the menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressWhenReady;

	// Opaque data passed to and from AsyncTasks.
	AudioItem pendingItem; 					// the audio item being queried
	/**
	 * Holds the URL of the last live stream whose info query failed; a live stream with this URL
	 * is not queried again, and the value is saved with the instance state.
	 */
	volatile String lastBadHtml;				// the last URL from which HTML was returned

	/**
	 * The one metadata task in flight; onDestroy and the progress dialog's cancel listener cancel
	 * it.
	 */
	UrlInfoTask infoTask;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by setTrackInfo and saved in onSaveInstanceState
	 * so a recreated dialog can be refilled; setTrackInfo always resets artist, album and year to
	 * empty strings.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, read when state is saved, reset to 0 for each new
	 * dialog, and reapplied by onPrepareDialog after the text is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Created with the activity on the main thread; showTrackInfo and the query failure paths post
	 * their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Actions on toolbar or menu
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Position of this class in R.array.activity_000_classes, found once in onCreate; stays -1
	 * when absent and is passed to ActivityTitles for the share fallback text.
	 */
	int activityIndex = -1;
	/**
	 * Playlist shown in the list. It can be replaced by the service's own instance in
	 * playConnection or by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Created lazily by showToast and reused, so each new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;

	// Player choices.
	private PlayerType playerType = PlayerType.STREAM;

	// Audio View
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Theme colors, replaced once the toolbar theme is resolved
	private int accentColor = -536870913;
	/**
	 * applyToolbarColor overwrites both; the mode indicators are tinted with secondaryColor while
	 * their mode is off and with accentColor while it is on.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Set by playConnection on connect and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;	// need to avoid unexpected result on rapid presses

	/**
	 * Flipped by each blink tick after use: starting from false the first tick hides the current
	 * time, the second shows it again.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Hold one sound request across the permission and settings round trips, with -1 meaning none.
	 * The second field carries the playlist index of the chosen track, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra; whichever of playConnection
	 * or refreshList first has both a playlist and the service plays it and resets this to -1.
	 */
	int autoPlayTrack = -1;

	/**
	 * These switches gate both the menu entries and their handlers in onContextItemSelected and
	 * onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Each connection reconciles the playlist with the service, then plays any pending autoplay or
	 * refresh track, then repaints the mode icons.
	 */
	private ServiceConnection playConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// audioService can still be null after this line, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Drawn first with the activity's own playlist; the rows are updated again below if
			// the service's instance is adopted.
			updatePlayerUi();

			// A service already paused on this playlist resumes the blinking of the current time.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// A non-empty, matching service playlist is adopted so both sides share one
				// object; a missing or empty one is replaced by this activity's playlist; a
				// non-empty playlist that does not match is left untouched.
				Playlist playingList = audioService.getPlaylist();
				if (playingList != null && playingList.size() != 0) {
					if (playlist.matches(playingList)) {
						// Use the service's copy of the playlist
						playlist = playingList;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit launch track takes priority over a pending refresh, and both are
				// cleared so playback starts only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Set the repeat and shuffle icons
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// Connecting points the service at the shared cache file, requests a one-time merge of
			// this activity's own file, and then starts a playlist sync.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Switch the service to the shared cache file
			AudioCacheService sharedCache = cacheService;
			// With no map loaded the shared file is activated with the flag off. With a different
			// file loaded, an empty current name activates the shared file with the flag on; a
			// named one is saved and registered with null first. Nothing happens when the shared
			// file is already current.
			if (SHARED_CACHE_FILENAME.length() > 0) {
				if (sharedCache.cacheMap != null) {
					if (!SHARED_CACHE_FILENAME.equals(sharedCache.currentFile)) {
						if (sharedCache.currentFile == null || sharedCache.currentFile.length() <= 0) {
							sharedCache.activateCache(SHARED_CACHE_FILENAME, true);
						}
						else {
							sharedCache.saveFile(sharedCache.currentFile);
							AudioCacheService.registerCache(sharedCache.currentFile, null);
							sharedCache.activateCache(SHARED_CACHE_FILENAME, false);
						}
					}
				}
				else {
					sharedCache.activateCache(SHARED_CACHE_FILENAME, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			AudioCacheService activityCache = cacheService;
			// The activity's own cache file is merged into the shared one only once. isFileNotFound
			// guards repeat merges, and the equals check skips the merge while that file is the
			// one currently loaded. The loader is asked to delete the file after merging.
			if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isFileNotFound(activityCache, CACHE_FILENAME)
					&& !CACHE_FILENAME.equals(activityCache.currentFile)) {
				Intent intent = new Intent(activityCache, AudioCacheLoader.class);
				intent.putExtra("com.drarivel.bestsong.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.drarivel.bestsong.extra.MERGE_AND_DELETE", true);
				activityCache.startService(intent);
			}

			// Refresh the rows on cache changes, and check the playlist against the cache
			cacheMonitor = new CacheStatusMonitor(recyclerView);
			cacheService.listener = cacheMonitor;
			// syncCache cancels any sync still running, so a cache that connects after refreshList
			// has already synced simply restarts the check.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService itself is not cleared; once cacheBound is false onStop skips the
			// unbind.
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// With titleBlinkOn false the view becomes invisible and the flag turns true, so
				// the next tick shows it again.
				int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/** Handler to update the seek slider and time labels with the current position. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so a pause or
			// stop ends the loop after one more update. A position of -1 is written to the seek
			// bar unchanged while the label resets to 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Lowercases the fixed type name, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text from an item: the title, then any of artist, album and year in parentheses
	 * joined by commas, then the URL. For example title T, artist A, year 1999 and URL u give "T
	 * (A, 1999) u". The result is always wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null) && (trackYear.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				trackDescription = trackTitle;
				// The URL is appended only when there is a title and hasUrl accepts it.
				if (item.hasUrl()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.url;
				}
			}
			else {
				// With no title only the raw URL is used, and an empty string when it is missing
				// too.
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	// Called from within the (activity) context menu
	private void requestSetSound(int requestCode, int type) {

		// Track the request code and type, in case permissions check fires it later
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		// Storage permission gates the three sound actions: without it, a rationale dialog or a
		// direct request follows and the outcome arrives in onRequestPermissionsResult under
		// requestCode; with it, the sound is set at once and the pending pair is cleared.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's positive button requests the permission with the stored code,
			// while its negative button and a cancel both drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need the permission, then request it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio529167.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else {
				// Just request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already granted, so set the requested ringtone, notification, or alarm
			switch (requestCode) {
				// The parameter named type holds the playlist index and is passed to
				// setSoundFromItem as its position, while requestCode selects the RingtoneManager
				// type.
				case REQUEST_SET_RINGTONE:
					setSoundFromItem(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setSoundFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setSoundFromItem(type, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear pending request
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	// Requests permission to modify the system settings before the specified sound is set.
	private void requestWriteSettings(int requestCode, int type) {

		// Track the request code and type, in case permissions check fires it later
		pendingRequestCode = requestCode;
		// Only the system settings screen is opened here; the storage permission check and the
		// sound itself follow from onActivityResult through requestSetSound once canWriteSettings
		// reports true.
		pendingRequestType = type;

		// Need to ask for permission to edit the settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the per-app write-settings screen for this package; the result
						// arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
						Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						permIntent.setData(Uri.parse("package:com.drarivel.bestsong"));
						startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * 	Asynchronous task to check the cache state of the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by syncCache before execute; the background pass reads the activity's playlist and
		 * both service fields through it.
		 */
		Audio529167 audio;

		/**
		 * Walks the playlist and brings each tracked cache entry in line with the file system and
		 * the player, returning whether any entry changed. Cancellation is checked between items,
		 * so a cancelled run stops at the next item and onPostExecute ignores its result.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			Playlist pl = audio.playlist;
			if (pl != null && audio.cacheService != null) {
				String s = Environment.getExternalStorageState();
				// Both mounted states count, since isFileCached only needs to see that a file
				// exists.
				boolean externalStorageMounted = "mounted".equals(s) || "mounted_ro".equals(s);
				boolean wifiIsActive = NetworkChecker.isOnWifi();
				// With the service bound, entries are also matched against the current track;
				// without it only file presence is checked.
				if (audio.audioService != null) {
					boolean match = audio.playlist.matches(audio.audioService.getPlaylist());
					AudioItem currentItem;
					// If the service plays another playlist, the current item comes from
					// AudioItem.none() and match is false, so the current-track updates below are
					// skipped.
					if (match) {
						currentItem = audio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.none();
					}
					int n = audio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// A row is the current track when its normalized URL equals the
							// current item's, ignoring case; any null URL makes it false.
							boolean isCurrentTrack = (currentItem != null && item.url != null && currentItem.url != null)
									&& AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
							if (audio.cacheService.isTracked(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								// Pinned entries are only marked not downloaded when the file is
								// gone. Unpinned DOWNLOADED entries are marked downloaded again
								// when the file exists and reset to NONE when it does not, and
								// both outcomes count as a change.
								if (cacheItem.pinned) {
									// If the file has been removed from the file system, the item needs to be unpinned.
									boolean exists = externalStorageMounted && isFileCached(audio, cacheItem.filePath);
									if (!exists) {
										audio.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else {
									CacheItem.State state = cacheItem.state;
									if (state == CacheItem.State.DOWNLOADED) {
										boolean exists = externalStorageMounted && isFileCached(audio, cacheItem.filePath);
										if (exists) {
											audio.cacheService.setItemDownloaded(url, true);
										} else {
											// File is missing: reset the item status
											audio.cacheService.setItemStatus(url, CacheItem.State.NONE);
										}
										changed = true;
									}
								}

								// QUEUED entries start downloading only on Wi-Fi and only for
								// non-live streams; otherwise a PLAYING or STREAMING entry that is
								// not the service's current track is set to STOPPED.
								CacheItem.State state = cacheItem.state;
								if (wifiIsActive && state == CacheItem.State.QUEUED) {
									// Start the queued download
									if (item.hasStream() && !item.streamInfo.isLive()) {
										audio.cacheService.downloadFile(item.url);
									}
								}
								else {
									if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
										if (!match || !isCurrentTrack) {
											audio.cacheService.setItemStatus(url,  CacheItem.State.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track's entry then follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (match && isCurrentTrack) {
								// Ensure current item in cache is properly tracked.
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
									}
									else {
										audio.cacheService.setItemStatus(url,  CacheItem.State.PLAYING);
									}
									changed = true;
								}
								else if (audio.audioService.isPaused()) {
									audio.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Service is not running
					int n = audio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audio.cacheService.isTracked(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean exists = externalStorageMounted && isFileCached(audio, cacheItem.filePath);
									if (!exists) {
										audio.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else {
									CacheItem.State state = cacheItem.state;
									if (state == CacheItem.State.DOWNLOADED) {
										boolean exists = externalStorageMounted && isFileCached(audio, cacheItem.filePath);
										if (exists) {
											audio.cacheService.setItemDownloaded(url, true);
										} else {
											// File is missing: reset the item status
											audio.cacheService.setItemStatus(url, CacheItem.State.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (audio.playlist != null) {
				AudioCacheService cacheService = audio.cacheService;
			}
			// Returned as an Object because the task is a raw AsyncTask; onPostExecute casts it
			// back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws every row only when a change was made and the task
		 * was not cancelled, so a superseded sync never redraws.
		 */
		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;
			if (!isCancelled()) {
				if (changed) {
					// Refresh the list so it does not show stale cache data
					if (audio.recyclerView != null) {
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}


	/**
	 * 	Broadcast receiver for events from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every service broadcast is ignored unless the service's playlist matches this screen's,
		 * so playback started from another playlist never drives this player UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Do nothing if playing different playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.drarivel.bestsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateTag = intent.getStringExtra("com.drarivel.bestsong.extra.STATE");
				intent.getIntExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown tag, so the service must send the exact
				// enum name.
				AudioService.State state = AudioService.State.valueOf(stateTag);
				switch (state) {
				// Preparing shows the pause button and a zeroed position before any progress
				// arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopProgressUpdates();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// On stop the title is cleared, except when it already shows the no-track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopProgressUpdates();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// stopProgressUpdates only cancels the blink timer, so the progress polling that
				// updatePlayerUi starts while playing keeps running.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopProgressUpdates();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws all rows so their playback markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.drarivel.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the UI with the current seek position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.drarivel.bestsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.drarivel.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no-track string; non-empty text is blanked while the
				// service is stopped unless the title already shows no-track.
				String text = intent.getStringExtra("com.drarivel.bestsong.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.drarivel.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
				// Text and buttons are updated by the state and playlist handlers.
			}
			else if ("com.drarivel.bestsong.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra("com.drarivel.bestsong.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * 	Receiver for broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache file has loaded: check the playlist against it
			syncCache();
		}
	}

	/** Checks the shown playlist against the cache, in one task at a time. */
	private void syncCache() {
		// Cancelling with interruption makes the old task stop at its next item check; a new task
		// is created each time because an AsyncTask can run only once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.audio = this;
		cacheTask.execute();
	}

	/**
	 * 	Receiver for results from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both result actions are received but neither changes the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drarivel.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed.
			} else if ("com.drarivel.bestsong.SetRingtoneService.ERROR".equals(action)) {
				// No action needed.
			}
		}
	}

	/**
	 * 	Broadcast receiver for playlist updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist yet
				// or holds one matching the old playlist.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes come from preferences, so the loaded playlist takes the user's current
				// repeat and shuffle choices rather than any it was stored with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio529167_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// updatePlaylist moves the service's current track position into the new list
					// and hands it to the service; the list is then shown, the icons repainted,
					// and the playlist saved back to the manager.
					updatePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored playlist: build it afresh by expansion, which saves it when
				// done.
				expandPlaylist();
			}
			else if ("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				// Handled like a load except nothing is saved here, since the expand request
				// already asked the manager to save, and the refresh progress is hidden even when
				// no playlist came back.
				Playlist loadedPlaylist = Audio529167_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updatePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs UI work, hiding the refresh progress; valueOf
				// throws for an unknown status name.
				String status = intent.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state and current index; refreshList scrolls back to listIndex. Nothing is stored before
	 * layoutManager exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// Remember the position
			SharedPreferences options = getPreferences(MODE_PRIVATE);
			if (options != null) {
				SharedPreferences.Editor editor = options.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Starts blinking the current time, unless it is already blinking. */
	private void startBlinking() {
		// The running flag keeps repeated calls from posting more than one tick.
		if (blinker != null) {
			BlinkTimer timer = blinker;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	/** Stops the blinking of the current time and shows it. */
	private void stopProgressUpdates() {
		// Leaves the time visible whatever phase the blink was in; before currentTimeView has been
		// found nothing is stopped.
		if (blinker != null && currentTimeView != null) {
			BlinkTimer timer = blinker;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again when onStop has dropped the handle.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both modes are read from preferences first, so the icons show the stored choice.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A file counts as cached only when the cache service is bound, the stored path is non-empty
	 * and the path resolved by the service exists on disk.
	 */
	static boolean isFileCached(Audio529167 audio, String filePath) {
		return audio.cacheService != null && filePath != null && filePath.length() > 0
				&& new File(audio.cacheService.getFilePath(filePath)).exists();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The matching reads are in onCreate rather than onRestoreInstanceState, so keys such as
	 * LastBad7Html must match exactly on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is set only while a metadata query is under way; on restore its presence
		// tells onCreate that a query was in progress.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog view only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Remember the scroll position
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",  trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Persist the progress bar and whether to show the refresh action
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// Restoring goes in onCreate()
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529167_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and listeners, restores saved fields, then obtains the playlist: resources
		// give it immediately, while an expandable playlist is requested from the manager and
		// arrives in PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529167_activity_title);

		// Replace control layouts
		ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub must be inflated before the button lookups below, because those buttons are in
		// the music controls layout.
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) keeps the inflated root's own id.
			playerControlsStub.setInflatedId(-1);
			View inflatedView = playerControlsStub.inflate();
			if (inflatedView == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton =  (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton =  (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Many later methods use recyclerView without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine the index of this activity class in the activity list
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String concreteClassName = getClass().getName();
			String packageName = getPackageName() + '.'; // used to translate relative class names to fully-qualified class names
			int no = -1;
			for (int i = 0, iLen = classNames.length; i < iLen; i++) {
				if (concreteClassName.equals(packageName + classNames[i])) {
					no = i;
					break;
				}
			}
			activityIndex = no;
		}

		boolean gettingTrackInfo;
		// Restores what onSaveInstanceState wrote; a saved pendingItem marks an unfinished query
		// and sets gettingTrackInfo even if the dialog was not showing.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also caches trackTitleView, which updatePlayerUi checks before it
			// replaces the text with the service's title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The requested track plays once both the service and a playlist are available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// While the manager is still loading for this activity, its result will arrive by
		// broadcast, so no new load or build starts here.
		if (!Audio529167_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Retrieve stored playlist if there is one
				refreshAction = true;
				// Do not use a stored playlist older than a day, unless the track info dialog is involved
				boolean retrieveIfFresh = showingTrackInfo || gettingTrackInfo;
				long maxAge = (!retrieveIfFresh) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// Build the playlist from the resources and show it immediately
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_ID;
				expander.state = Playlist.PlaylistExpander.ExpanderState.PRESET;

				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio529167_track_files);
				String[] titles = res.getStringArray(R.array.Audio529167_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio529167_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio529167_track_types);

				// These are the same four arrays that expandPlaylist passes to the manager by
				// resource id.
				expander.setTracks(files, titles, descriptions, types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// After recreation the saved flags are kept; on a fresh start both come from
			// Playlist.isExpandable.
			if (savedInstanceState == null) {
				refreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// The progress view is requested now and shows once the menu item exists.
			if (Audio529167_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the banner at the bottom
		LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, bannerAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColor read the accent color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Loads the banner again into the same layout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, bannerAdLayout);
	}

	/**
	 * Asks the manager to load the stored playlist with the given age limit; the outcome arrives
	 * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio529167_PlaylistManager.class);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// -1 means: take the accent color from the toolbar theme
	private void applyToolbarColor(int colorAccent) {
		// Without a toolbar theme attribute accentColor keeps its previous value; secondaryColor
		// defaults to the accent and is derived from the theme when one exists.
		if (colorAccent == -1) {
			int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				colorAccent = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeContext(this, resId));
				accentColor = colorAccent;
			}
		}
		else {
			accentColor = colorAccent;
		}

		secondaryColor = accentColor;
		int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeContext(this, resId), accentColor);
		}

		// The accent tints the transport buttons, title and time texts, and the secondary color
		// tints the mode indicators, which updateRepeatIndicator and updateShuffleIndicator later
		// repaint by mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeText2 = (TextView)findViewById(R.id.time_total);
		if (timeText2 != null) {
			timeText2.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		// A primary color of -1 leaves the control background unchanged; colorAccent is passed on,
		// so -1 there also falls back to the theme.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout topControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (topControlsView != null) {
				topControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorAccent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is pending; playTrack sets it too when it
		// binds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.drarivel.bestsong.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Set before the bind so a later onStart does not bind twice and onStop can unbind
			// even before the connection arrives.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so registrations stay balanced across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drarivel.bestsong.broadcast.STATE_CHANGED");
			filter.addAction("com.drarivel.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drarivel.bestsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.drarivel.bestsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.drarivel.bestsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drarivel.bestsong.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drarivel.bestsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drarivel.bestsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drarivel.bestsong.Audio529167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws with whatever service reference is set now; playConnection redraws once the
		// binding arrives.
		updatePlayerUi();
	}

	/**
	 * True only when the service reference is set, a playlist is shown, and Playlist.matches
	 * accepts the service's playlist; many UI updates and all service broadcasts are gated on
	 * this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Any value other than the three RingtoneManager types throws, so callers must pass one of
	 * them.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private void setSoundFromItem(int requestPosition, int type) {
		// Checks storage, the index, live streaming and telephony in that order, showing a toast
		// for the first failure; only then does SetRingtoneService get the item, playlist folder
		// and type, and its results come back to SetRingtoneReceiver.
		String extStorageState = Environment.getExternalStorageState();
		// Only a read-write mount qualifies here, unlike the cache sync, which also accepts a
		// read-only one.
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(requestPosition)) {
				item = playlist.getItem(requestPosition);
			}
			if (item != null) {
				if (item.streamInfo.isLive()) {
					// Show a warning that it won't work
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else {
					// Only a ringtone needs a phone; notification and alarm sounds are allowed on
					// devices without telephony.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.drarivel.bestsong.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.drarivel.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.drarivel.bestsong.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is persisted, unless it is already being saved
		if (playlistExpandable && !Audio529167_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync is cancelled before the services are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBinding is cleared together with serviceBound, so the next onStart binds again. A
		// binding still waiting for onServiceConnected is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these handles makes setTrackTitle and updatePlayerUi look the views up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a restart shows the progress only when expansion is
		// started or reported again.
		hideRefreshMenu();
	}

	/** Check whether the device has a phone */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone, so only a confirmed PHONE_TYPE_NONE
		// hides and blocks the ringtone action.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Show a confirmation dialog. The cancel button uses the same listener as the confirm button.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Callers tell the buttons apart by the which argument, BUTTON_POSITIVE against anything
		// else; the cancel listener covers dismissal without a button, such as Back.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Below API 23 there is no per-app write-settings grant, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			// Check if we can modify system settings
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the write-settings screen is handled: the grant is read back from canWriteSettings
		// rather than resultCode, and when granted the stored request continues through the
		// storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission granted - set the previously requested sound
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestSetSound(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[],
										   final int[] grantResults) {
		// pendingRequestType holds the track index chosen in the context menu; the pending pair is
		// cleared after every result, including codes passed on to the base class.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save position and playlist state when we pause.
		savePosition();

		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
		// pause belongs to a configuration change.
		retainedInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: status EXPANDED starts a new
		// expansion, SAVED reloads the stored file with the one-day limit, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.restart();
			PlaylistStatus status = Audio529167_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Set to true when the activity is kept across a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void expandPlaylist() {
		// Publishes a playlist built without tracks as the manager's current one, then asks the
		// manager to fill it from the four resource arrays and save it under PLAYLIST_FILENAME;
		// PLAYLIST_EXPANDED or ERROR comes back by broadcast.
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, this.getApplicationContext(), Audio529167_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_ID;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio529167_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add file, title, and description resources
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529167_track_files);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529167_track_titles);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529167_track_descriptions);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529167_track_types);

		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress view stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// hides it.
		showRefreshMenu();
	}

	// Shows the current playlist in the list and starts any pending playback
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The playlist may arrive after the cache has loaded
		syncCache();

		// scroll to the saved position
		SharedPreferences options = getPreferences(MODE_PRIVATE);
		if (options != null) {
			// listIndex is written by savePosition and defaults to row 0.
			int listIndex = options.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play the track
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is loading, or is paused on a
			// different playlist; either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || audioService.isPaused() && !match) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending refresh nothing more happens, and needsRefresh keeps its
				// value.
				if (!needsRefresh) {
					return;
				}
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || audioService.isPaused() && !match) {
					playTrack(0);
				}
			}
			needsRefresh = false;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entry that matches the stored mode each time the menu opens: any
		// shuffle mode other than SEQUENTIAL checks shuffle on, and any repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks off.
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			if (playlistModeMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				int playlistModeResId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem playlistModeSelection = playlistModeMenu.findItem(playlistModeResId);
				if (playlistModeSelection != null) {
					playlistModeSelection.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeResId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					repeatModeResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeSelection = repeatModeMenu.findItem(repeatModeResId);
				if (repeatModeSelection != null) {
					repeatModeSelection.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Mode preferences live in a named file, apart from the activity-private preferences that
	 * savePosition uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.drarivel.bestsong.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null and throws for an unknown stored name, so the fallbacks below run
	 * only if getPrefs returns null; with nothing stored OFF is the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * accent, and ALL_TRACKS the plain icon in the accent, whose filter replaces the colorPrimary
	 * filter set just before.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the accent; SEQUENTIAL restores
	 * the shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton playlistModeIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (playlistModeIcon != null) {
			int color;
			switch (playlistMode) {
			case SEQUENTIAL:
				playlistModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				playlistModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				playlistModeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			playlistModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		// Applies the mode to this screen's playlist and the service's playlist, reshuffling on
		// SHUFFLE, then repaints the icon and stores the mode. The service list copies this
		// playlist's shuffled order when it is empty or has the same size, so both follow one
		// order; otherwise it shuffles on its own.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playingList;
		if (audioService != null) {
			playingList = audioService.getPlaylist();
		}
		else {
			playingList = null;
		}
		if (playingList != null) {
			playingList.shuffleMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// Use the already-shuffled list of this playlist if the item count matches
				boolean shuffledListOK = false;
				if (playlist != null && playlist != null) {
					if (playlist.shuffledItems != null) {
						// For example, a shuffled order of 12 items is copied into a service list
						// of 12 or 0 items, while a service list of 11 items is shuffled
						// independently.
						if (playingList.items == null || playingList.items.size() == 0 || playlist.shuffledItems.size() == playingList.items.size()) {
							playingList.shuffledItems = new ArrayList<>(playlist.shuffledItems);
							shuffledListOK = true;
						}
					}
				}
				if (!shuffledListOK) {
					playingList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Remember the new playlist mode in preferences
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, the repeat mode goes to the service through its setter as well as onto
		// this playlist, then is shown and stored under REPEAT_MODE.
		if (audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Remember the new repeat mode in preferences
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/* Show an app message
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing; the toast is created once with empty text and reused.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void playTrack(int index) {
		// Marks the index as current; then, if the adapter's playlist has an item there and the
		// service is bound, hands this playlist to the service and asks it by intent to play that
		// index. The adapter's playlist is the one refreshList last gave it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (trackItem != null && audioService != null) {
			// Give the service the current playlist before starting playback
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.drarivel.bestsong.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the title view lets updatePlayerUi replace the status text with the new
			// track's title.
			trackTitleView = null;
			// When the service is not bound yet, binding with the same intent leads to
			// playConnection, which redraws the UI; otherwise it is redrawn now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void updatePlayerUi() {
		// Reestablish the handles to the views
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only configure the player UI if the service is playing this playlist
			if (audioService == null || !isPlayingThisPlaylist()) {
				// Idle state: a disabled, zeroed seek bar, the play button, the no-track title,
				// and every row redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressUpdates();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				// Position and duration are used directly as seek bar values and formatted by
				// TimeFormatter; -1 from either means unknown and shows 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// If we know the track, overwrite the status message
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Polling starts one second out, and progressUpdater reposts itself while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each redraw; only user drags seek, and only while
				// the service plays this playlist, though the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last live stream whose query failed.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Pause, stop and play-from-start appear only for the current track of a playlist the
		// service is playing, and pause only while it plays.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ACTION_INFO_TASK, index, 0, R.string.audio_context_menu_track_info);
				menu.add(ACTION_TRACK_PLAY_NOW, index, 0, R.string.audio_context_menu_play_now);
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() == index && audioService.hasTrack()) {
					if (audioService.isPlaying())
						menu.add(ACTION_TRACK_PAUSE, index, 0, R.string.audio_context_menu_pause);
					menu.add(ACTION_TRACK_STOP, index, 0, R.string.audio_context_menu_stop);
					menu.add(ACTION_TRACK_PLAY_FROM_START, index, 0, R.string.audio_context_menu_play_from_start);
				}
				// The download entries exclude each other: cancel while queued or downloading,
				// delete when a file exists, otherwise download choices for non-live streams.
				CacheItem.State state = cacheService != null && cacheService.isTracked(item.url) ? cacheService.getItem(item.url).state : CacheItem.State.NONE;
				if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
					menu.add(ACTION_TRACK_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheService != null && cacheService.hasFile(item.url))
					menu.add(ACTION_TRACK_DELETE_FILE, index, 0, R.string.audio_context_menu_delete_file);
				else if (item.hasStream() && !item.streamInfo.isLive()) {
					menu.add(ACTION_TRACK_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
					menu.add(ACTION_TRACK_INITIATE_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The sound and share entries depend only on a valid index, so they are added even
			// when the item is null.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(ACTION_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(ACTION_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(ACTION_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(ACTION_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item id -1 goes to the base class; otherwise the group id selects the action and the
		// item id is the playlist index.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int actionType = item.getGroupId();
		switch (actionType) {

		case ACTION_INFO_TASK:
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(index);
				if (selectedTrack != null) {
					selectedTrack.streamInfo.isLive();
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to start the query.
					pendingItem = selectedTrack;
					showDialog(INFO_TASK);
				}
			}
			return true;

		case ACTION_SET_RINGTONE:
			// Without write-settings access the settings screen comes first, and requestSetSound
			// handles the storage permission afterwards.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettings(REQUEST_SET_RINGTONE, index);
				}
			}
			return true;

		case ACTION_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQUEST_SET_NOTIFICATION, index);
				} else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
				}
			}
			return true;

		case ACTION_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQUEST_SET_ALARM, index);
				} else {
					requestWriteSettings(REQUEST_SET_ALARM, index);
				}
			}
			return true;

		case ACTION_SHARE_TRACK:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(index);
					if (selectedTrack != null) {
						// An empty description falls back to the screen's title.
						String trackDescription = describeTrack(selectedTrack);
						if (trackDescription.length() == 0) {
							trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		case ACTION_TRACK_INITIATE_DOWNLOAD:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				if (downloadItem != null && downloadItem.hasStream() && !downloadItem.streamInfo.isLive()) {
					// A new request code per download keeps each autoplay PendingIntent distinct,
					// since intents that differ only in extras would otherwise resolve to the same
					// PendingIntent.
					int requestCode = IdGenerator.next();
					Playlist playlist_ = playlist;
					String itemTitle = downloadItem.title;
					Intent autoplayServiceIntent = new Intent("com.drarivel.bestsong.audio.action.PLAY", null, this, AudioService.class);
					autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.TRACK_INDEX", index);
					autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", 0);
					if (playlist_ != null) {
						autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.PLAYLIST_ID", playlist_.playlistId);
					}
					autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio529167_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.TITLE", itemTitle);
					}

					Intent loadIntent = Audio529167_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// The manager's load request travels with the play request as a PendingIntent
					// for the service to send.
					autoplayServiceIntent.putExtra("com.drarivel.bestsong.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplayServiceIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service downloads directly; otherwise the request goes to the
					// service by intent with the autoplay intent attached.
					if (cacheService != null) {
						cacheService.download(downloadItem.url, false, true, autoplayIntent);
					} else {
						// Enqueue in the background so the download will complete if the activity is paused.
						Intent queueServiceIntent = new Intent("com.drarivel.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueServiceIntent.putExtra("com.drarivel.bestsong.extra.FROM_URI", downloadItem.url);
						queueServiceIntent.putExtra("com.drarivel.bestsong.extra.AUTOPLAY", true);
						queueServiceIntent.putExtra("com.drarivel.bestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(queueServiceIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case ACTION_TRACK_DOWNLOAD_ONLY:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				if (downloadItem != null && downloadItem.hasStream() && !downloadItem.streamInfo.isLive()) {
					if (cacheService != null) {
						cacheService.downloadFile(downloadItem.url);
					} else {
						Intent downloadIntent = new Intent("com.drarivel.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.drarivel.bestsong.extra.FROM_URI", downloadItem.url);
						downloadIntent.putExtra("com.drarivel.bestsong.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;

		case ACTION_TRACK_CANCEL_DOWNLOAD:
			// Cancellation is sent to FileDownloader only while the entry is still QUEUED or
			// DOWNLOADING, together with the current cache file name.
			if (playlist != null && cacheService != null) {
				AudioItem cancelItem = playlist.getItem(index);
				if (cancelItem != null) {
					AudioCacheService ccs = cacheService;
					String url = cancelItem.url;
					if (ccs.cacheMap != null && url != null && url.length() > 0) {
						CacheItem.State state = ccs.cacheMap.getState(url);
						if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
							Intent cancelDownloadIntent = new Intent("com.drarivel.bestsong.FileDownloader.action.CANCEL", null, ccs.getApplicationContext(), FileDownloader.class);
							cancelDownloadIntent.putExtra("com.drarivel.bestsong.extra.FROM_URI", url);
							cancelDownloadIntent.putExtra("com.drarivel.bestsong.extra.TIMESTAMP", System.currentTimeMillis());
							cancelDownloadIntent.putExtra("com.drarivel.bestsong.extra.AUDIO_CACHE_FILENAME", ccs.currentFile);
							ccs.startService(cancelDownloadIntent);
						}
					}
				}
			}
			return true;

		case ACTION_TRACK_PLAY_ONLY:
		case ACTION_TRACK_PLAY_NOW:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case ACTION_TRACK_PAUSE:
			// Pause and stop are sent only when the service plays this playlist and the index is
			// playable.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent launchIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(launchIntent);
			}
			return true;

		case ACTION_TRACK_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent launchIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(launchIntent);
			}
			return true;

		case ACTION_TRACK_PLAY_FROM_START:
			// The service seeks to 0 when it plays this playlist and the index is playable, and
			// the row's stored progress is reset whenever the cache service is bound.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(index), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(index), 0);
					changed = true;
				}
				if (changed) {
					// update displayed state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case ACTION_TRACK_DELETE_FILE:
			if (playlist != null) {
				AudioItem itemToDelete = playlist.getItem(index);
				if (itemToDelete != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(itemToDelete.url);
					} else {
						Intent deleteIntent = new Intent("com.drarivel.bestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.drarivel.bestsong.extra.FROM_URI", itemToDelete.url);
						startService(deleteIntent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Exactly one button is visible: pause only when playing was requested and the service plays
	 * this playlist, otherwise play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles clicks on the player controls and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play hands this playlist to the service and starts the playlist's current index, or
			// index 0 without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.drarivel.bestsong.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.drarivel.bestsong.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// When the service plays another playlist or none, prev and next only move this
			// playlist's current index and redraw the rows, without starting playback.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					playlistMode = Playlist.PlaylistMode.SHUFFLE;
					setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
					setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Called when the activity is finished. */
	@Override
	protected void onDestroy() {
		// The metadata task is cancelled and references dropped before the base class finishes;
		// bindings and receivers are released earlier in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * With metadata other than the TrackMetadata.empty() instance, the stream title is appended
	 * after a blank line and a five-line listener summary is built; otherwise only the title is
	 * kept. Artist, album and year are always cleared and the description copied from the item.
	 */
	private void setTrackInfo(AudioItem selectedTrack, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = selectedTrack.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
			}
			else {
				trackInfoTitle = selectedTrack.title;
			}
			// A status of 0 reads as offline and any other value as online.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = selectedTrack.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedTrack.description;
	}

	/**
	 * Called from the info task's listener; the dialog swap is posted to handler so it runs on the
	 * main thread.
	 */
	void showTrackInfo(final AudioItem selectedTrack, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null; // No progress dialog showing - don't keep item reference
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next query gets
					// a freshly created one.
					removeDialog(INFO_TASK);
					setTrackInfo(selectedTrack, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(selectedTrack.url);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// consumed decides whether the base class also gets the item; the shuffle entries leave it
		// false, so they reach the base class too.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (isPlayingThisPlaylist() && audioService.hasTrack()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;

		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				consumed = true;
			}
			break;

		case R.id.share:
			// Share text prefers the service's title and URL when it has a track, then this
			// playlist's current item, then the screen title.
			String trackDescription = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDescription = describeTrack(playlist.getCurrentItem());
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(shareIntent);
			consumed = true;
			break;

		case R.id.shuffle_mode_off:
			{
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				consumed = false;
			}
			break;

		case R.id.shuffle_mode_on:
			{
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SHUFFLE;
				setPlaylistMode(mode, null);
				consumed = false;
			}
			break;

		case R.id.stop:
			// Stop playing
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			consumed = true;
			break;

		default:
			consumed = false;	// Pass the buck to the parent class
			break;
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only when refreshAction is set, and a progress request that
		// came before the menu existed is applied now.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshMenu() {
		// Swaps the refresh item for a progress view when it exists; otherwise progressWhenReady
		// stays true and onCreateOptionsMenu applies it later.
		boolean needToRefresh = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
			needToRefresh = false;
		}
		progressWhenReady = needToRefresh;
	}

	/**
	 * Restores the plain refresh item and cancels any progress waiting for the menu.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, which decides whether the
							// dialog contents are refilled and its scroll position saved.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case INFO_TASK:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the query, forgets the item and removes the
			// dialog so it is rebuilt next time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(INFO_TASK);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section, artist, album, year, stream status and description, shows its
		// heading, divider and text only when its field is non-empty; the title always shows, with
		// a fallback when empty.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView;
				View headingView, lineView;
				TextView textView;

				textView = (TextView)view.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				headingView = view.findViewById(R.id.artist_heading);
				lineView = view.findViewById(R.id.artist_line);
				textView = (TextView)view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = view.findViewById(R.id.album_heading);
				lineView = view.findViewById(R.id.album_line);
				textView = (TextView)view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = view.findViewById(R.id.year_heading);
				lineView = view.findViewById(R.id.year_line);
				textView = (TextView)view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = view.findViewById(R.id.shoutcast_heading);
				lineView = view.findViewById(R.id.shoutcast_line);
				textView = (TextView)view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = view.findViewById(R.id.description_heading);
				lineView = view.findViewById(R.id.description_line);
				textView = (TextView)view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,  trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == INFO_TASK) {
			// The query starts here and depends on the item: live streams get a Shoutcast query
			// unless their URL last failed, assets are read from the app's assets, and other items
			// get a stream query.
			final AudioItem selectedTrack = pendingItem;
			if (selectedTrack != null) {
				if (selectedTrack.streamInfo.isLive()) {
					// Query the live stream, unless it last returned HTML
					if (isNewBadHtml(selectedTrack.url)) {
						pendingItem = selectedTrack;
						UrlInfoTask.IUrlInfoListener listener = new UrlInfoTask.IUrlInfoListener() {

							@Override
							public void onRequestInfoSucceded(String streamUrl, TrackMetadata metadata) {
								showTrackInfo(selectedTrack, metadata);
							}

							@Override
							public void onRequestInfoFailed(String streamUrl, String error) {
								// Remembering the failing URL makes the next request for that
								// stream skip the query and show only the item's own details.
								lastBadHtml = streamUrl;
								showTrackInfo(selectedTrack, TrackMetadata.empty());
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(new String[] {selectedTrack.url});
						return;
					}
					showTrackInfo(selectedTrack, TrackMetadata.empty());
					return;
				}

				pendingItem = selectedTrack;
				UrlInfoTask.IUrlInfoListener listener = new UrlInfoTask.IUrlInfoListener() {

					@Override
					public void onRequestInfoSucceded(String streamUrl, TrackMetadata metadata) {
						showTrackInfo(selectedTrack, metadata);
					}

					@Override
					public void onRequestInfoFailed(String streamUrl, String error) {
						// A failed non-live query only closes the progress dialog, without showing
						// track info.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(INFO_TASK);
								}
							});
						}
					}
				};

				if (selectedTrack.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String fileName = selectedTrack.url;
						String folder = playlist.folder;
						// Assets live under the playlist folder when it is set, so folder "music"
						// and file "a.mp3" open "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(INFO_TASK);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[] {selectedTrack.url});
				return;
			}

			// No item to query: close the progress dialog
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(INFO_TASK);
					}
				});
			}
		}
	}

	/**
	 * Hands a playlist to the service. When the service's list differs field by field from the
	 * shown one yet matches the new one, the service's current track is found in the new list,
	 * first by equals, then by case-insensitive URL, and made its current index; the service state
	 * is copied into playerState.
	 */
	private void updatePlaylist(Playlist playlist_) {
		if (audioService != null && playlist_ != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.reset();
				Playlist thisPlaylist = playlist;
				boolean unchanged = true;
				// The comparison uses the field playlist rather than the argument; callers assign
				// the argument to playlist first, so this compares the service's list with the new
				// one.
				if (thisPlaylist != playingList) {
					if (thisPlaylist instanceof Playlist) {
						if (!ObjectsEquality.equal(playingList.title, thisPlaylist.title) ||
							!ObjectsEquality.equal(playingList.playlistId, thisPlaylist.playlistId) ||
							!ObjectsEquality.equal(playingList.source, thisPlaylist.source) ||
							!ObjectsEquality.equal(playingList.folder, thisPlaylist.folder) ||
							!ObjectsEquality.equal(playingList.shuffleMode, thisPlaylist.shuffleMode) ||
							!ObjectsEquality.equal(playingList.sortOrder, thisPlaylist.sortOrder) ||
							!ObjectsEquality.equal(playingList.repeatMode, thisPlaylist.repeatMode) ||
							!ObjectsEquality.equal(playingList.extras, thisPlaylist.extras) ||
							!ObjectsEquality.equal(playingList.items, thisPlaylist.items) ||
							!ObjectsEquality.equal(playingList.shuffledItems, thisPlaylist.shuffledItems)) {
							unchanged = false;
						}
					}
					else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					// A service list that does not match the new playlist is left in place, and
					// the method returns before setPlaylist.
					if (!playingList.matches(playlist_)) {
						return;
					}
					int index = playingList.getCurrentIndex();
					// The search runs only when the service list's current index is unset or
					// points at a different track than the service is playing.
					if (index == -1 || !AudioItem.isSameTrack(playingList.getItem(index), audioService.getCurrentItem())) {
						// Look for the current track in the new playlist, first by item, then by URL
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && playlist_.items != null) {
							int size = playlist_.items.size();
							for (int i = 0; i < size; i++) {
								if (currentItem.equals(playlist_.items.get(i))) {
									index = i;
									break;
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (url != null) {
									for (int i = 0; i < size; i++) {
										// For example, a current item whose URL differs from row
										// 3's only in letter case still selects row 3.
										if (url.equalsIgnoreCase(playlist_.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// The found index is applied only if isValidIndex accepts it, so a failed
					// search leaves the new list's own current index.
					if (playlist_.isValidIndex(index)) {
						playlist_.setCurrentIndex(index);
					}
				}
				playlist_.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist_);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * 	Saves the playlist.
	 */
	private void savePlaylist() {
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so it is set before the service is started.
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio529167_PlaylistManager.class);
		intent.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio529167_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last text shown; it is saved in onSaveInstanceState and compared
		// with the no-track string by several checks.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Sets the total time marker in the media controller.
	 *
	 * @param totalTime
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

}
