/*
 * Robolectric tests for the playlist manager and the Playlist model. They cover loading, expanding
 * and saving at startup through the activity, expanding .pls entries against local HTTP servers,
 * next/previous navigation, the JSON file round trip, and how a load judges the file's age. Each
 * test starts the shared server and a fresh Host. A LocalBroadcastManager receiver appends every
 * manager broadcast to seen, with the prefix stripped and any status added, and await polls that
 * list. The write and stamp helpers edit the saved file directly so a load can be pushed into the
 * fresh, stale or error case; serve starts an extra server that tearDown stops.
 */
package com.drarivel.bestsong;

import static com.drarivel.bestsong.Playlist.AdvanceSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarivel.bestsong.Playlist.PlaylistExpander;
import com.drarivel.bestsong.Playlist.PlaylistFile;
import com.drarivel.bestsong.Playlist.PlaylistMode;
import com.drarivel.bestsong.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * NAME is the file the manager saves to and loads from in the app's private files. Actions are
	 * PREFIX plus "action." or "broadcast." plus a name.
	 */
	private static final String NAME = "Audio529167_playlist.json", PREFIX = Audio529167_PlaylistManager.getActionPrefix();
	/**
	 * NOW is read once, before any test writes, so a file written during a test carries a
	 * timestamp of at least NOW; stamps are set relative to it in whole days.
	 */
	private static final long DAY = 86400000L, NOW = System.currentTimeMillis();
	private Host host;
	private HttpServer http;
	/**
	 * Broadcasts in arrival order, each as "NAME" or "NAME STATUS". restart and load clear it so
	 * their checks see only new broadcasts.
	 */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() {
		Host.startServer();
		host = new Host();
		// The receiver is registered on host.app, so it must follow the Host; restart repeats this
		// for each new Host.
		listen();
	}

	/** Records the playlist manager's broadcasts in seen. */
	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra("com.drarivel.bestsong.PlaylistManager.extra.STATUS");
				// The extra 10 characters are "broadcast.", so the action PREFIX +
				// "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				seen.add(i.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (http != null) {
			// Only tests that called serve have a server to stop; stop(0) does not wait for open
			// exchanges.
			http.stop(0);
		}
	}

	// First start: nothing saved, so the .pls is expanded into its tracks, shown and saved.
	@Test
	public void firstStartExpandsThePlsShowsAndSavesIt() throws Exception {
		Audio529167 a = host.launch().get();
		await("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Plain Tone", "Remote Sample", "Live Stream", "Live radio", "Pls Song"), titles(a));
		PlaylistFile f = new PlaylistFile();
		f.load(host.app, NAME);
		List<String> saved = describe(new Playlist(f, host.app));
		// Entries 5 and 6 are the two tracks taken from the .pls; -1 marks the live entry and 5 is
		// the song's length.
		assertEquals(Arrays.asList("Live radio|http://localhost:8000/live|-1", "Pls Song|http://localhost:8000/pls_song.mp3|5"), saved.subList(5, 7));
	}

	// onStop saves the list; a later start loads a fresh one with the modes of the preferences at
	// the list position it had; a stale one is expanded.
	@Test
	public void laterStartLoadsAFreshListAndExpandsAStaleOne() throws Exception {
		ActivityController<Audio529167> c = host.launch();
		await("PLAYLIST_SAVED");
		shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
		LinearLayoutManager list = Host.rows(c.get());
		list.scrollToPositionWithOffset(3, 0);
		// The position must be visible before the restart, because the stop that follows saves it.
		host.waitFor("the scroll", () -> list.findFirstVisibleItemPosition() == 3);
		// Stamping with NOW keeps the file fresh. stamp also sets the file's modes to
		// OFF/SEQUENTIAL and renames the first item, so "Stored Tone" proves the list came from
		// the file while the modes checked below come from the preferences.
		c = restart(c, NOW);
		await("PLAYLIST_SAVED");
		assertEquals("Stored Tone", titles(c.get()).get(0));
		LinearLayoutManager again = Host.rows(c.get());
		host.waitFor("the restored position", () -> again.findFirstVisibleItemPosition() == 3);
		assertFalse(seen.contains("PLAYLIST_EXPANDED"));
		Playlist p = Audio529167_PlaylistManager.getCurrentPlaylist();
		assertEquals(RepeatMode.ALL_TRACKS, p.repeatMode);
		assertEquals(PlaylistMode.SHUFFLE, p.shuffleMode);
		// A file two days old is judged stale, so this start reports STALE and expands the .pls
		// again.
		c = restart(c, NOW - 2 * DAY);
		assertTrue(seen.contains("PLAYLIST_NOT_LOADED STALE"));
		await("PLAYLIST_EXPANDED");
		assertEquals("Morning Tone", titles(c.get()).get(0));
	}

	// Refresh expands again, the item busy until PLAYLIST_EXPANDED or an expansion error.
	@Test
	public void refreshShowsBusyUntilExpandedOrFailed() {
		Audio529167 a = host.launch().get();
		await("PLAYLIST_SAVED");
		MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		seen.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// While an expansion runs, the refresh item shows an action view; the view is removed once
		// the outcome is broadcast.
		assertNotNull(item.getActionView());
		await("PLAYLIST_EXPANDED");
		assertNull(item.getActionView());
		shadowOf(a).clickMenuItem(R.id.refresh);
		// With the current playlist cleared, the second expansion ends in ERROR_EXPANDING, and
		// that outcome must also clear the busy view.
		Audio529167_PlaylistManager.setCurrentPlaylist(null);
		assertNotNull(item.getActionView());
		await("ERROR ERROR_EXPANDING");
		assertNull(item.getActionView());
	}

	// A .pls that can't be fetched (404, refused) or parsed is left out; the other tracks stay.
	@Test
	public void aPlsThatCannotBeFetchedOrParsedIsLeftOut() throws Exception {
		String base = serve("/bad.pls", "<html>no playlist</html>");
		PlaylistExpander e = new PlaylistExpander("i", "s").addTracks(
				new String[] {"track1.mp3", "http://localhost:8000/none.pls", base + "/bad.pls", "http://localhost:1/x.pls", "http://localhost:8000/remote_sample.mp3"},
				new String[] {"A", "B", "C", "D", "E"}, null, new String[] {"audio", "playlist", "playlist", "playlist", "audio"});
		// Only the two audio entries remain, each with length 0; the three playlist entries that
		// fail produce no tracks.
		assertEquals(Arrays.asList("A|track1.mp3|0", "E|http://localhost:8000/remote_sample.mp3|0"), describe(e.toPlaylist()));
	}

	// PLS entries in number order, relative urls, live entries, the source entry's title when none.
	@Test
	public void plsEntriesBecomeTheirTracks() throws Exception {
		// File2 comes before File1, entry 1 has no Title, and its Length is -1; the result must
		// still be in entry-number order, with R as the title and a live length.
		String base = serve("/radio", "[playlist]\r\nFile2=b.mp3\r\nTitle2=B\r\nLength2=7\r\nFile1=a.mp3\r\nLength1=-1\r\nNumberOfEntries=2\r\n");
		Playlist p = new PlaylistExpander("id", "src").addTracks(new String[] {"http://localhost:8000/playlist.pls", base + "/radio"},
				new String[] {"P", "R"}, null, new String[] {"playlist", "playlist"}).toPlaylist();
		// The relative a.mp3 resolves against base + "/radio" to base + "/a.mp3".
		assertEquals(Arrays.asList("Live radio|http://localhost:8000/live|-1", "Pls Song|http://localhost:8000/pls_song.mp3|5",
				"R|" + base + "/a.mp3|-1", "B|" + base + "/b.mp3|7"), describe(p));
	}

	// next/previous at the ends in each repeat mode, equal items told apart, shuffle order.
	@Test
	public void nextAndPreviousFollowRepeatModeAndShuffleOrder() {
		Playlist p = model("id");
		AudioItem a = p.getItem(0), b = p.getItem(1), c = p.getItem(2);
		// Entries 0 and 2 are equal but separate objects, so assertSame checks that navigation
		// returns the exact item.
		assertSame(a, p.next(MANUAL));
		assertSame(b, p.next(AUTOMATIC));
		assertSame(c, p.next(AUTOMATIC));
		// With repeat OFF, an automatic next past the last item gives null and the index stays at
		// 2.
		assertNull(p.next(AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertNull(p.previous());
		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK: previous from index 0 wraps to c, an automatic next repeats c, and a manual
		// next moves on and wraps to a.
		assertSame(c, p.previous());
		assertSame(c, p.next(AUTOMATIC));
		assertSame(a, p.next(MANUAL));
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS: previous from a wraps to c, and an automatic next from c wraps back to a.
		assertSame(c, p.previous());
		assertSame(a, p.next(AUTOMATIC));
		p.shuffleMode = PlaylistMode.SHUFFLE;
		// Resetting to -1 makes the next call start at shuffledItems[0]. The fourth call (i = 3)
		// wraps to order[0] under ALL_TRACKS, and previous from there wraps to order[2].
		p.setCurrentIndex(-1);
		List<AudioItem> order = p.shuffledItems;
		for (int i = 0; i < 4; i++) {
			assertSame(order.get(i % 3), p.next(AUTOMATIC));
		}
		assertSame(order.get(2), p.previous());
	}

	// The JSON file gives back the list, modes, order and position; matches compares ids.
	@Test
	public void theFileRoundTripsAndMatchesComparesIds() throws Exception {
		Playlist p = model("id");
		p.getItem(1).year = "1999";
		p.extras.put("k", "v");
		p.repeatMode = RepeatMode.ONE_TRACK;
		p.shuffleMode = PlaylistMode.SHUFFLE;
		p.setCurrentIndex(2);
		write(p);
		PlaylistFile f = new PlaylistFile();
		f.load(host.app, NAME);
		Playlist q = new Playlist(f, host.app);
		// The timestamp is taken when the file is written, so it cannot be earlier than NOW.
		assertTrue(f.timestamp >= NOW);
		assertEquals(p.items, q.items);
		// q's items are new objects, so the shuffle order is compared as indices into each list
		// rather than by identity.
		assertEquals(order(p), order(q));
		assertEquals(Arrays.asList("id", "T", "src", "src", RepeatMode.ONE_TRACK, PlaylistMode.SHUFFLE, 2, p.titles, p.files, p.descriptions, p.extras),
				Arrays.asList(q.playlistId, q.title, q.source, q.folder, q.repeatMode, q.shuffleMode, q.getCurrentIndex(), q.titles, q.files, q.descriptions, q.extras));
		assertTrue(q.matches(p));
		assertFalse(q.matches(model("other")));
		// A null id never matches, not even another null id.
		assertFalse(model(null).matches(model(null)));
		assertFalse(q.matches(null));
	}

	// Older than the max age or in the future: STALE, unless max age is 0; junk: ERROR_LOADING.
	@Test
	public void loadJudgesAgeAndUnreadableFiles() throws Exception {
		// A plain LOAD intent carrying only the file name; the checks below show that it reports a
		// two-day-old file as STALE.
		Intent day = new Intent(PREFIX + "action.LOAD", null, host.app, Audio529167_PlaylistManager.class)
				.putExtra("com.drarivel.bestsong.PlaylistManager.extra.FILENAME", NAME);
		write(model("id"));
		assertEquals("PLAYLIST_LOADED", load(day));
		assertEquals(PlaylistStatus.FRESH, Audio529167_PlaylistManager.getStatus(host.app));
		stamp(NOW - 2 * DAY);
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(day));
		// The intent built by createLoadIntent still loads the same two-day-old file.
		assertEquals("PLAYLIST_LOADED", load(Audio529167_PlaylistManager.createLoadIntent(host.app, NAME)));
		stamp(NOW + DAY);
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(day));
		// A file holding only a timestamp cannot be read back as a playlist and gives
		// ERROR_LOADING.
		Files.write(host.app.getFileStreamPath(NAME).toPath(), "{\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(day));
	}

	/**
	 * Maps each shuffled item to its position in items by identity. Because == tells apart the
	 * equal entries 0 and 2, each shuffled item yields exactly one index.
	 */
	private static List<Integer> order(Playlist p) {
		List<Integer> out = new ArrayList<>();
		for (AudioItem s : p.shuffledItems) {
			for (int i = 0; i < p.size(); i++) {
				if (p.items.get(i) == s) {
					out.add(i);
				}
			}
		}
		return out;
	}

	/**
	 * Builds a list offline from four entries: two equal audio entries, a live entry and a
	 * playlist entry with a null description. build does no fetching, and the navigation test
	 * shows it yields three items.
	 */
	private static Playlist model(String id) {
		PlaylistExpander e = new PlaylistExpander(id, "src");
		e.title = "T";
		e.setTracks(new String[] {"t.mp3", "http://h/live", "t.mp3", "x.pls"}, new String[] {"A", "B", "A", "P"},
				new String[] {"d", "e", "d", null}, new String[] {"audio", "live", "audio", "playlist"});
		return e.build();
	}

	private static List<String> describe(Playlist p) {
		List<String> out = new ArrayList<>();
		for (AudioItem i : p.items) {
			out.add(i.title + "|" + i.url + "|" + i.streamInfo.length);
		}
		return out;
	}

	/**
	 * Reads the title TextView of every row the adapter reports, in row order.
	 */
	private static List<String> titles(Audio529167 a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < Host.list(a).getAdapter().getItemCount(); i++) {
			out.add(((TextView) Host.row(a, i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return out;
	}

	/**
	 * Stopping makes the activity save. The save is awaited before stamp, so stamp edits the newly
	 * saved file; seen is cleared again so the new launch's broadcasts are checked alone.
	 */
	private ActivityController<Audio529167> restart(ActivityController<Audio529167> c, long timestamp) throws Exception {
		seen.clear();
		c.pause().stop();
		await("PLAYLIST_SAVED");
		c.destroy();
		stamp(timestamp);
		seen.clear();
		host = new Host();
		listen();
		return host.launch();
	}

	/**
	 * Matches the whole recorded string, so an awaited status must be included, e.g. "ERROR
	 * ERROR_EXPANDING".
	 */
	private void await(String what) {
		host.waitFor(what, () -> seen.contains(what));
	}

	/**
	 * Starts the load service directly and returns the first broadcast that follows, which is the
	 * load's outcome.
	 */
	private String load(Intent intent) {
		seen.clear();
		host.app.startService(intent);
		host.waitFor("the load", () -> !seen.isEmpty());
		return seen.get(0);
	}

	private void write(Playlist p) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(NAME, 0))) {
			new PlaylistFile(p).write(out);
		}
	}

	/**
	 * Rewrites the saved JSON: it sets the timestamp, resets the modes to OFF/SEQUENTIAL and
	 * renames the first item "Stored Tone".
	 */
	private void stamp(long timestamp) throws Exception {
		File file = host.app.getFileStreamPath(NAME);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", timestamp).put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL");
		json.getJSONArray("items").getJSONObject(0).put("title", "Stored Tone");
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Arguments alternate path, body. Port 0 takes a free port, and the returned base URL carries
	 * the chosen port.
	 */
	private String serve(String... pathsAndTexts) throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", x -> {
			List<String> pt = Arrays.asList(pathsAndTexts);
			int i = pt.indexOf(x.getRequestURI().getPath());
			// indexOf finds the path, and the element after it is the body; any other path gets
			// 404 and no body (length -1).
			byte[] body = i >= 0 ? pt.get(i + 1).getBytes(StandardCharsets.UTF_8) : new byte[0];
			x.sendResponseHeaders(i >= 0 ? 200 : 404, i >= 0 ? body.length : -1);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		return "http://localhost:" + http.getAddress().getPort();
	}
}
