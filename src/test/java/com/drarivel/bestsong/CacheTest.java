/*
 * Tests the audio download cache under Robolectric against two local servers: an HttpServer on a
 * free port serves fixed-size bodies, and Host.startServer serves the playlist's sample tracks on
 * port 8000. UI tests choose items from a row's context menu with Host.choose. Downloads and saves
 * finish off the main thread, so the tests poll with Host.waitFor until AudioCacheService,
 * FileDownloader or a row label reaches the expected state. Unit tests call AudioCacheMap,
 * AudioCacheSaver, AudioCacheLoader and FileDownloader directly. Each new Host clears the static
 * playlist, cache and broadcast-manager fields, so one test's state does not reach the next.
 */
package com.drarivel.bestsong;

import static com.drarivel.bestsong.CacheItem.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The rows use these URLs on port 8000. Row 3 is REMOTE and row 4 is LIVE:
	 * cancelStopsQueuedAndRunningDownloadsWithoutFiles cancels rows 3 and 4 and then expects both
	 * of these to be cancelled.
	 */
	static final String REMOTE = "http://localhost:8000/remote_sample.mp3", LIVE = "http://localhost:8000/live",
			PLS_SONG = "http://localhost:8000/pls_song.mp3";
	/**
	 * A server made fresh for each test; base is its root URL, built from whatever port it was
	 * given.
	 */
	HttpServer http;
	String base;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, so repeated runs do not clash; a backlog of 0
		// means the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// a.mp3 sends all 100 announced bytes. p.html sends a mixed-case HTML type with a charset
		// parameter, yet the test at the end refuses it through "text/html", so the type
		// comparison must ignore case and the parameter. cut.mp3 announces 1000 bytes but sends
		// 10.
		http.createContext("/a.mp3", x -> answer(x, "audio/mpeg", 100, 100));
		http.createContext("/p.html", x -> answer(x, "Text/HTML; charset=UTF-8", 20, 20));
		http.createContext("/cut.mp3", x -> answer(x, "audio/mpeg", 1000, 10));
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	/**
	 * The response headers announce length bytes, then sent zero bytes are written and the
	 * exchange is closed. When sent is less than length, the client reads a body that ends early.
	 */
	static void answer(com.sun.net.httpserver.HttpExchange x, String type, int length, int sent) throws IOException {
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(200, length);
		OutputStream out = x.getResponseBody();
		out.write(new byte[sent]);
		out.flush();
		x.close();
	}

	/**
	 * Only rows that are laid out have a view holder, so this is meant for rows on screen; launch
	 * puts rows 3 to 5 there. A label that is not VISIBLE reads as "".
	 */
	static String label(Activity a, int i) {
		TextView t = Host.list(a).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_row_cache_state);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** Launches with rows 3 to 5 on screen. */
	static ActivityController<Audio529167> launch(Host host) {
		ActivityController<Audio529167> c = host.launch();
		// The scroll takes effect on the next layout pass, so the looper must run until row 3 is
		// the first visible row.
		Host.rows(c.get()).scrollToPositionWithOffset(3, 0);
		host.waitFor("row 3 on top", () -> Host.rows(c.get()).findFirstVisibleItemPosition() == 3);
		return c;
	}

	/**
	 * listFiles returns null when the directory does not exist yet; an empty array lets the "[]"
	 * checks pass in that case too.
	 */
	static File[] cacheFiles(AudioCacheService cache) {
		File[] files = new File(cache.cacheMap.getDirectory()).listFiles();
		return files != null ? files : new File[0];
	}

	@Test
	public void downloadFetchesWithProgressShowsRowAndSavesCacheFile() {
		Host.startServer();
		Host host = new Host();
		Activity a = launch(host).get();
		// One-element array so the anonymous receiver can store the last PROGRESS_BYTES value it
		// saw.
		long[] progress = {0};
		// Registered before the download is chosen, so no progress broadcast is missed.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				progress[0] = i.getLongExtra("com.drarivel.bestsong.extra.PROGRESS_BYTES", 0);
			}
		}, filter("PROGRESS"));
		Host.choose(a, 3, R.string.audio_context_menu_download);
		String done = a.getString(R.string.playback_cache_downloaded);
		host.waitFor("row 3 downloaded", () -> done.equals(label(a, 3)));
		AudioCacheService cache = host.service(AudioCacheService.class);
		File file = new File(cache.getFilePath(REMOTE));
		// The downloaded file sits directly in the cache map's directory.
		assertEquals(cache.cacheMap.getDirectory(), file.getParent());
		assertTrue(file.length() > 0);
		// The last progress broadcast reports the whole file, so it equals the final file length.
		assertEquals(file.length(), progress[0]);
		// audio_cache.dat may lag the in-memory state, so it is polled rather than asserted.
		host.waitFor("audio_cache.dat saved", () -> saved(a).isDownloaded(REMOTE));
	}

	/** The cache map saved in audio_cache.dat; an empty one while the file cannot be read. */
	static AudioCacheMap saved(Context context) {
		try {
			// A missing or unreadable file throws IOException; returning EMPTY lets polling loops
			// keep waiting instead of failing.
			return AudioCacheLoader.readFile(context, "audio_cache.dat");
		} catch (IOException e) {
			return AudioCacheMap.EMPTY;
		}
	}

	// A status change made while the cache file is being written is saved by the next save-if-changed
	@Test
	public void changeDuringSaveIsSavedByTheNextSaveIfChanged() throws InterruptedException {
		Host.startServer();
		Host host = new Host();
		Activity a = host.launch().get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		int[] saves = {0};
		IntentFilter saved = new IntentFilter("com.drarivel.bestsong.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				saves[0]++;
			}
		}, saved);
		Intent save = new Intent("com.drarivel.bestsong.AudioCache.action.SAVE_CACHE");
		// ERROR is set and a SAVE_CACHE command is handled directly; deliver then runs any service
		// intents that the command started.
		cache.setItemStatus(REMOTE, ERROR);
		cache.onStartCommand(save, 0, 1);
		host.deliver();
		// Real sleeps, not looper time, until the file on disk shows ERROR, which means the first
		// save has written its data.
		long end = System.currentTimeMillis() + 15000;
		while (saved(a).getState(REMOTE) != ERROR && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(5);
		// The change comes after that write but before the SAVED broadcast is counted, so the
		// first save does not contain it.
		cache.setItemStatus(REMOTE, CANCELLED);
		host.waitFor("first save reported", () -> saves[0] == 1);
		// The ONLY_IF_CHANGED save must still treat CANCELLED as unsaved and write it; start id 2
		// differs from the first command's 1.
		cache.onStartCommand(save.putExtra("com.drarivel.bestsong.extra.ONLY_IF_CHANGED", true), 0, 2);
		host.waitFor("change saved", () -> saved(a).getState(REMOTE) == CANCELLED);
	}

	// A download that does not start, as the file is cached or the network is down, leaves no notification
	@Test
	public void cachedOrOfflineDownloadLeavesNoNotification() {
		Host.startServer();
		Host host = new Host();
		Activity a = launch(host).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The notification shadow lets the test read the download notification by its id.
		ShadowNotificationManager notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		Host.choose(a, 3, R.string.audio_context_menu_download);
		// Waits until the file is cached and the notification from that first download is gone.
		host.waitFor("downloaded", () -> cache.hasFile(REMOTE) && notifications.getNotification(R.id.audio_download_notification) == null);
		// A URL whose file is already cached returns true, but no new download or notification
		// starts.
		assertTrue(cache.downloadFile(REMOTE));
		assertNull(notifications.getNotification(R.id.audio_download_notification));
		// With no active network the device looks offline; downloadFile returns false and posts
		// nothing.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(PLS_SONG));
		assertNull(notifications.getNotification(R.id.audio_download_notification));
	}

	// With another playlist in the service, this one is loaded and the track plays from its file
	@Test
	public void downloadAndPlayPlaysTheLocalFile() {
		Host.startServer();
		Host host = new Host();
		Activity a = host.launch().get();
		AudioService audio = host.service(AudioService.class);
		// The service holds another playlist named "other", so download-and-play must first load
		// the shown playlist into the service.
		audio.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		Host.choose(a, 3, R.string.audio_context_menu_download_and_play);
		host.waitFor("playing", audio::isPlaying);
		assertEquals(Host.shown(a).playlistId, audio.getPlaylist().playlistId);
		assertEquals(REMOTE, audio.getCurrentItem().url);
		assertTrue(host.service(AudioCacheService.class).hasFile(REMOTE));
		// The track plays from the cached file rather than streaming.
		assertFalse(audio.isStreaming());
	}

	@Test
	public void cancelStopsQueuedAndRunningDownloadsWithoutFiles() {
		Host.startServer();
		Host host = new Host();
		Activity a = launch(host).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// LIVE is started directly so that it occupies the downloader; the REMOTE download chosen
		// next has to wait.
		cache.downloadFile(LIVE);
		host.waitFor("live downloading", () -> cache.getItem(LIVE).state == DOWNLOADING);
		Host.choose(a, 3, R.string.audio_context_menu_download);
		// Checked with no looper run, so the QUEUED state is set synchronously when the item is
		// chosen.
		assertEquals(QUEUED, cache.getItem(REMOTE).state);
		Host.choose(a, 3, R.string.audio_context_menu_cancel_download);
		Host.choose(a, 4, R.string.audio_context_menu_cancel_download);
		// Cancelling the running LIVE download and the queued REMOTE one both end in CANCELLED.
		host.waitFor("both cancelled", () -> cache.getItem(LIVE).state == CANCELLED && cache.getItem(REMOTE).state == CANCELLED);
		assertEquals(a.getString(R.string.playback_cache_cancelled), label(a, 3));
		// Neither a partial nor a finished file is left behind.
		assertEquals("[]", Arrays.toString(cacheFiles(cache)));
	}

	@Test
	public void deleteFileRemovesItAndShowsNotDownloaded() {
		Host.startServer();
		Host host = new Host();
		Activity a = launch(host).get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		Host.choose(a, 3, R.string.audio_context_menu_download);
		host.waitFor("downloaded", () -> cache.hasFile(REMOTE));
		// The path is taken while REMOTE is still downloaded, so the file itself can be checked
		// after it is deleted.
		File file = new File(cache.getFilePath(REMOTE));
		Host.choose(a, 3, R.string.audio_context_menu_delete_file);
		host.waitFor("deleted", () -> !file.exists() && label(a, 3).isEmpty());
		assertFalse(cache.hasFile(REMOTE));
		// After deletion the row offers Download again.
		assertNotNull(Host.contextItem(a, 3, R.string.audio_context_menu_download));
	}

	@Test
	public void playFromStartResetsSavedProgress() {
		Host.startServer();
		Host host = new Host();
		Activity a = host.launch().get();
		AudioService audio = host.service(AudioService.class);
		Host.choose(a, 0, R.string.audio_context_menu_play_now);
		host.waitFor("playing", audio::isPlaying);
		// Moves the looper clock 3000 ms into the track.
		host.advance(3000);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String url = audio.getCurrentItem().url;
		// A saved progress of 3000 is set explicitly, so there is something for play-from-start to
		// reset.
		cache.setItemProgress(url, 3000);
		Host.choose(a, 0, R.string.audio_context_menu_play_from_start);
		host.advance(0);
		assertEquals(0, cache.getItem(url).progress);
		// Playback restarts near the beginning, below 1000 ms.
		assertTrue(audio.getPosition() < 1000);
	}

	@Test
	public void htmlOrFailedDownloadEndsInErrorAndAppKeepsWorking() {
		Host.startServer();
		Host host = new Host();
		Activity a = host.launch().get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String html = base + "/p.html", cut = base + "/cut.mp3";
		cache.downloadFile(html);
		cache.downloadFile(cut);
		// The HTML page counts as a failed download even without an explicit list of refused
		// types; cut.mp3 fails because its body ends early.
		host.waitFor("errors", () -> cache.getItem(html).state == ERROR && cache.getItem(cut).state == ERROR);
		assertEquals("[]", Arrays.toString(cacheFiles(cache)));
		// Downloads still work after the two errors.
		Host.choose(a, 3, R.string.audio_context_menu_download);
		host.waitFor("downloaded after errors", () -> cache.hasFile(REMOTE) && new File(cache.getFilePath(REMOTE)).exists());
	}

	@Test
	public void oldCacheFileIsMergedOnceAndDeleted() throws IOException {
		Host.startServer();
		Host host = new Host();
		// Builds a map saved under Audio529167_cache.dat that marks REMOTE as downloaded, with an
		// empty file created at its path.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFileName(REMOTE, old.makeFileName(REMOTE));
		old.setDownloaded(REMOTE, true);
		new File(old.getDirectory()).mkdirs();
		new FileOutputStream(old.getFilePath(REMOTE)).close();
		AudioCacheSaver.writeFile(host.app, "Audio529167_cache.dat", old);
		Activity a = launch(host).get();
		String done = a.getString(R.string.playback_cache_downloaded);
		// On launch, row 3 shows the entry as downloaded and the old file is deleted.
		host.waitFor("merged", () -> done.equals(label(a, 3)) && !a.getFileStreamPath("Audio529167_cache.dat").exists());
		// The entry now lives in the audio_cache.dat cache; the old name reads as not found and
		// has no cache.
		assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(REMOTE));
		assertTrue(AudioCacheService.isFileNotFound(a, "Audio529167_cache.dat"));
		assertNull(AudioCacheService.getCache("Audio529167_cache.dat"));
	}

	// A new process: once the cache file loads, a track whose file vanished reads as not downloaded
	@Test
	public void cacheSyncMarksTrackWithMissingFileNotDownloaded() throws IOException {
		Host.startServer();
		Host host = new Host();
		ActivityController<Audio529167> c = launch(host);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Both URLs get file names and are marked DOWNLOADED, but a file is created only for
		// PLS_SONG.
		for (String url : new String[] {REMOTE, PLS_SONG}) {
			cache.cacheMap.setFileName(url, cache.cacheMap.makeFileName(url));
			cache.setItemStatus(url, DOWNLOADED);
			cache.setItemDownloaded(url, true);
		}
		new File(cache.cacheMap.getDirectory()).mkdirs();
		new FileOutputStream(cache.getFilePath(PLS_SONG)).close();
		// Tearing down the activity and destroying the service leads to both the playlist and the
		// cache being saved; the wait covers both.
		c.pause().stop().destroy();
		cache.onDestroy();
		host.waitFor("cache and playlist saved", () -> !Audio529167_PlaylistManager.isSaving(host.app) && saved(host.app).isDownloaded(REMOTE));
		// A second Host clears the statics, so the next launch loads everything from disk, as a
		// new process would.
		Host next = new Host();
		Activity a = launch(next).get();
		AudioCacheService loaded = next.service(AudioCacheService.class);
		// The check after loading keeps PLS_SONG and unmarks REMOTE, whose file is missing.
		next.waitFor("remote unmarked", () -> loaded.hasFile(PLS_SONG) && !loaded.hasFile(REMOTE));
		// Left DOWNLOADED but unpinned, as one check leaves it, the row reads as not downloaded
		loaded.setItemStatus(REMOTE, DOWNLOADED);
		// Runs the looper so row 3 rebinds with the new status.
		next.advance(0);
		assertEquals("", label(a, 3));
		assertNotNull(Host.contextItem(a, 3, R.string.audio_context_menu_download));
	}

	@Test
	public void mergeAddsMissingEntriesAndTakesOverDownloads() {
		// u1 appears in both maps with different fields, u2 only in theirs, and u3 in both with
		// different file names.
		AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
		mine.setStatus("u1", ERROR);
		mine.setFileName("u3", "mine.mp3");
		mine.setDownloaded("u3", true);
		theirs.setFileName("u1", "f1.mp3");
		theirs.setDownloaded("u1", true);
		theirs.setStatus("u2", QUEUED);
		theirs.setFileName("u3", "theirs.mp3");
		List<String> changed = new ArrayList<>();
		// The listener records each key whose status the merge changes.
		mine.statusListener = (key, state) -> changed.add(key);
		mine.mergeFrom(theirs);
		// For u1, mine takes over theirs' downloaded flag and file name but keeps its own ERROR
		// state.
		assertTrue(mine.isDownloaded("u1"));
		assertEquals(ERROR, mine.getState("u1"));
		assertEquals("f1.mp3", mine.getItem("u1").filePath);
		assertEquals(QUEUED, mine.getState("u2"));
		// u3 keeps mine's file name, because mine already has it downloaded.
		assertEquals("mine.mp3", mine.getItem("u3").filePath);
		// Only u1 and u2 are reported, not u3; the keys are sorted because the order of the calls
		// is not fixed.
		assertEquals(Arrays.asList("u1", "u2"), changed.stream().sorted().toList());
		// Changing mine's u2 afterwards leaves theirs unchanged, so the merged entry is not
		// shared.
		mine.setStatus("u2", ERROR);
		assertEquals(QUEUED, theirs.getState("u2"));
	}

	@Test
	public void fileNamesAndPathsResolve() {
		AudioCacheMap map = new AudioCacheMap(null);
		String url = "http://h/dir/My Song.MP3?x=1#f", dir = map.getDirectory();
		String name = map.makeFileName(url);
		// For "My Song.MP3?x=1#f" the query and fragment are dropped, the space becomes an
		// underscore, 8 hex digits are appended and the extension is lowercased.
		assertTrue(name, name.matches("My_Song_[0-9a-f]{8}\\.mp3"));
		// The same URL always yields the same name.
		assertEquals(name, map.makeFileName(url));
		// A URL with no last path segment gets the "audio_" prefix; "a.b-c" keeps only "a"
		// followed by the digits.
		assertTrue(map.makeFileName("http://h/").matches("audio_[0-9a-f]{8}"));
		assertTrue(map.makeFileName("http://h/a.b-c").matches("a_[0-9a-f]{8}"));
		// Until a file name is set, the path is ""; an untracked URL stays "", while a value
		// without a scheme resolves under the directory.
		assertEquals("", map.getFilePath(url));
		map.setFileName(url, "x.mp3");
		assertEquals(dir + "/x.mp3", map.getFilePath(url));
		assertEquals(dir + "/plain.mp3", map.getFilePath("plain.mp3"));
		assertEquals("", map.getFilePath("http://h/untracked.mp3"));
	}

	@Test
	public void cacheFileRoundTripsAndRefusesBadCounts() throws IOException {
		Context app = new Host().app;
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName("u1", "f1.mp3");
		map.setDownloaded("u1", true);
		map.setStatus("u1", DOWNLOADED);
		map.setProgress("u2", 4200);
		AudioCacheSaver.writeFile(app, "t.dat", map);
		AudioCacheMap read = AudioCacheLoader.readFile(app, "t.dat");
		assertTrue(read.isDownloaded("u1"));
		assertEquals(DOWNLOADED, read.getState("u1"));
		assertEquals("f1.mp3", read.getItem("u1").filePath);
		assertEquals(4200, read.getItem("u2").progress);
		assertFalse(read.isDownloaded("u2"));
		// Exactly one file in the files directory shows that writing left nothing else behind.
		assertEquals(1, app.getFilesDir().list().length);
		// A file that starts with the int -1 must make readFile throw IOException.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("t.dat", 0))) {
			out.writeInt(-1);
		}
		assertThrows(IOException.class, () -> AudioCacheLoader.readFile(app, "t.dat"));
	}

	@Test
	public void downloaderCancelsByTimestampAndRefusesMimeTypes() {
		FileDownloader fd = new Host().service(FileDownloader.class);
		List<String> results = new ArrayList<>();
		LocalBroadcastManager.getInstance(fd).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				results.add(i.getAction().replaceAll(".*\\.", ""));
			}
		}, filter("DOWNLOADED", "CANCELLED", "ERROR"));
		String url = base + "/a.mp3";
		File dir = fd.getCacheDir(), to = new File(dir, "a.mp3");
		// CANCEL at 1000 and then at 500: a request stamped 800 is cancelled and one stamped 1001
		// runs, so the later, lower stamp did not lower the cutoff.
		for (long t : new long[] {1000, 500}) {
			fd.onStartCommand(new Intent("com.drarivel.bestsong.FileDownloader.action.CANCEL").putExtra("com.drarivel.bestsong.extra.FROM_URI", url)
					.putExtra("com.drarivel.bestsong.extra.TIMESTAMP", t), 0, (int) t);
		}
		// onHandleIntent runs on the test thread, so each download is finished when the call
		// returns.
		fd.onHandleIntent(request(url, to, 800));
		assertFalse(to.exists());
		fd.onHandleIntent(request(url, to, 1001));
		assertEquals(100, to.length());
		File page = new File(dir, "p.mp3");
		Intent refused = request(base + "/p.html", page, 1001);
		refused.putStringArrayListExtra("com.drarivel.bestsong.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
		fd.onHandleIntent(refused);
		// A refused type leaves neither the target file nor its .part file.
		assertFalse(page.exists() || new File(page + ".part").exists());
		// Without the refusal list, the same page downloads all 20 bytes.
		fd.onHandleIntent(request(base + "/p.html", page, 1001));
		assertEquals(20, page.length());
		// Broadcasts arrive on the main looper; idling delivers them before the order is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("CANCELLED", "DOWNLOADED", "ERROR", "DOWNLOADED"), results);
	}

	/**
	 * Adds the DEFAULT category because a filter must contain every category an intent carries, so
	 * the broadcasts sent with CATEGORY_DEFAULT match it.
	 */
	static IntentFilter filter(String... actions) {
		IntentFilter f = new IntentFilter();
		for (String action : actions) {
			f.addAction("com.drarivel.bestsong.FileDownloader.broadcast." + action);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		return f;
	}

	/**
	 * A download request: source URI, destination path and the timestamp that is compared with
	 * CANCEL timestamps.
	 */
	static Intent request(String url, File to, long time) {
		return new Intent().putExtra("com.drarivel.bestsong.extra.FROM_URI", url).putExtra("com.drarivel.bestsong.extra.TO_PATH", to.getPath())
				.putExtra("com.drarivel.bestsong.extra.TIMESTAMP", time);
	}
}
