package com.drarivel.bestsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of an audio activity, with the play position and the repeat and shuffle modes.
 * The items are built from the source entries (titles, files, descriptions) in the resources:
 * a .pls entry is fetched and replaced by the tracks it lists.
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

	/** MANUAL for a next asked for by the user, AUTOMATIC for the advance at a track's end. */
	public enum AdvanceSource {MANUAL, AUTOMATIC}

	public enum ExpansionMode {AUTOMATIC, MANUAL}

	public String playlistId;
	public String title;
	public String source;		// class name of the activity that owns the playlist
	public String folder;		// assets folder of the asset tracks
	public List<AudioItem> items = new ArrayList<>();
	public List<AudioItem> shuffledItems = new ArrayList<>();	// play order in SHUFFLE mode
	public List<String> titles = new ArrayList<>();
	public List<String> files = new ArrayList<>();
	public List<String> descriptions = new ArrayList<>();
	public Map<String, String> extras = new HashMap<>();
	public int sortOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Either -1 or a valid index into items, never an index into shuffledItems.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that the file has loaded. The file holds everything, so the context is
	 * not read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// The lists are shared with the file's playlist, not copied, so a change to one shows in
		// the other.
		Playlist p = file.playlist;
		if (p != null) {
			playlistId = p.playlistId;
			title = p.title;
			source = p.source;
			folder = p.folder;
			items = p.items;
			shuffledItems = p.shuffledItems;
			titles = p.titles;
			files = p.files;
			descriptions = p.descriptions;
			extras = p.extras;
			sortOrder = p.sortOrder;
			repeatMode = p.repeatMode;
			shuffleMode = p.shuffleMode;
			currentIndex = p.currentIndex;
		}
	}

	public int size() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isPlayable(int index) {
		String url = getUrl(index);
		return url != null && url.length() > 0;
	}

	/** Index in items of the current track, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track and returns it. At a track's end with ONE_TRACK the same track is
	 * returned again. Past the last track ALL_TRACKS (and a manual next with ONE_TRACK) wraps to
	 * the first; OFF returns null and leaves the current track as it is.
	 */
	public AudioItem next(AdvanceSource advanceSource) {
		// ONE_TRACK repeats only at a track's end; a manual next still moves on.
		if (advanceSource == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentItem() != null) {
			return getCurrentItem();
		}
		return move(1);
	}

	/** Moves to the previous track and returns it; before the first it wraps like next. */
	public AudioItem previous() {
		return move(-1);
	}

	/**
	 * Steps through items, or through shuffledItems in SHUFFLE mode. With no current track the
	 * first track of that order becomes current.
	 */
	private AudioItem move(int step) {
		int n = size();
		if (n == 0) {
			return null;
		}
		List<AudioItem> order = items;
		if (shuffleMode == PlaylistMode.SHUFFLE) {
			// The shuffled order may have been copied from another playlist: make a new one
			// when it does not hold these items.
			if (!hasShuffleOrder()) {
				shuffle();
			}
			order = shuffledItems;
		}
		// The current track is looked up in the play order, so in SHUFFLE mode the step starts
		// from its place in shuffledItems.
		int position = currentIndex != -1 ? indexOf(order, items.get(currentIndex)) : -1;
		if (position == -1) {
			position = 0;
		}
		else {
			position += step;
			if (position < 0 || position >= n) {
				// OFF stops at either end and keeps the current track.
				if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK) {
					return null;
				}
				// Wraps both ways: with n = 5, position 5 becomes 0 and -1 becomes 4.
				position = (position + n) % n;
			}
		}
		// Mapped back, because currentIndex always indexes items, even in SHUFFLE mode.
		currentIndex = indexOf(items, order.get(position));
		return getCurrentItem();
	}

	/** True when shuffledItems holds these items, as a copied playlist's order may not. */
	private boolean hasShuffleOrder() {
		return items != null && shuffledItems != null && shuffledItems.size() == items.size() && items.containsAll(shuffledItems);
	}

	/** Position of the item itself in the list, else of an equal item, else -1. */
	private static int indexOf(List<AudioItem> list, AudioItem item) {
		for (int i = 0; i < list.size(); i++) {
			// Identity first, so of two equal items the one actually held is found.
			if (list.get(i) == item) {
				return i;
			}
		}
		return list.indexOf(item);
	}

	/** Makes a new random play order of the items in shuffledItems. */
	public void shuffle() {
		// A copy, so shuffling never reorders items.
		shuffledItems = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
		Collections.shuffle(shuffledItems);
	}

	/** True when both playlists carry the same playlist id. */
	public boolean matches(Playlist other) {
		// Playlists without an id never match, not even a playlist with itself.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * True when the track list in the resources holds a .pls playlist on the network, which
	 * must be fetched and expanded into its tracks.
	 */
	public static boolean isExpandable(Context context) {
		Resources res = context.getResources();
		// Read in step by index; a shorter types array leaves the extra files without a type.
		String[] files = res.getStringArray(R.array.Audio529167_track_files);
		String[] types = res.getStringArray(R.array.Audio529167_track_types);
		boolean found = false;
		for (int i = 0; i < files.length && !found; i++) {
			found = isPlaylistEntry(files[i], entry(types, i)) && AudioItem.isNetworkUrl(files[i]);
		}
		return found;
	}

	/** Playlists keep no state between them, so there is nothing to clear. */
	public static void reset() {
	}

	private static boolean isPlaylistEntry(String file, String type) {
		if ("playlist".equalsIgnoreCase(type)) {
			return true;
		}
		if (file == null) {
			return false;
		}
		// Query and fragment are cut before the suffix test, so "list.pls?x=1" counts; the type
		// "playlist" counts whatever the name.
		String path = file.trim().toLowerCase(Locale.US).replaceAll("[?#].*", "");
		return path.endsWith(".pls");
	}

	private static String entry(String[] array, int index) {
		// Null when the array is missing or shorter than the files array.
		return array != null && index < array.length ? array[index] : null;
	}

	/** Reads UTF-8 text, at most maxBytes of it. */
	static String readText(InputStream in, int maxBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// Each read asks for no more than is left, so the text never exceeds maxBytes; a
		// multi-byte character split at the cut decodes as a replacement character.
		while (out.size() < maxBytes && (count = in.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != -1) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 	Builds a playlist from the source entries of the resources.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {PENDING, RUNNING, PRESET, DONE, FAILED, CANCELLED}

		/**
		 * For both connect and read, in milliseconds; a slower .pls gives no tracks.
		 */
		private static final int TIMEOUT_MILLISECS = 5000;
		/**
		 * 64 KiB; a longer playlist is cut there and parsed as far as it goes.
		 */
		private static final int MAX_PLAYLIST_BYTES = 65536;

		public String playlistId;
		public String title;
		public List<String> titles = new ArrayList<>();
		public List<String> files = new ArrayList<>();
		public List<String> descriptions = new ArrayList<>();
		/**
		 * Volatile, as cancel may set it from another thread than the expansion.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;	// the playlist's source

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread is seen by the running loop.
		 */
		private volatile boolean cancelled;
		/**
		 * Set only while a fetch runs, so cancel can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			className = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String source) {
			this.playlistId = playlistId;
			this.className = source;
		}

		/**
		 * Sets the source entries for build(), which does not use the network: a playlist entry
		 * (.pls) gives no track.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.titles = new ArrayList<>();
			this.files = new ArrayList<>();
			this.descriptions = new ArrayList<>();
			items.clear();
			// With fetch false, playlist entries enter the source lists but give no items.
			add(files, titles, descriptions, types, false);
		}

		/**
		 * Appends the source entries and expands them; each playlist entry is fetched and
		 * replaced by its tracks. A playlist that cannot be fetched or read is left out.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (cancelled) {
				return this;
			}
			// Missing files fail the expansion, so toPlaylist returns null.
			if (files == null) {
				state = ExpanderState.FAILED;
				return this;
			}
			state = ExpanderState.RUNNING;
			// Copies, so the lists of the playlist they came from stay as they were
			this.titles = copy(this.titles);
			this.files = copy(this.files);
			this.descriptions = copy(this.descriptions);
			add(files, titles, descriptions, types, true);
			// Checked after add, so a cancel during a fetch ends as CANCELLED, not DONE.
			state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
			return this;
		}

		/** The expanded playlist, or null when the expansion was cancelled or failed. */
		public Playlist toPlaylist() {
			if (cancelled || state == ExpanderState.FAILED) {
				return null;
			}
			return build();
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.title = title;
			playlist.source = className;
			// The simple class name: "a.b.Player" gives "Player"; a name without a dot is kept
			// whole.
			playlist.folder = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
			playlist.titles = copy(titles);
			playlist.files = copy(files);
			playlist.descriptions = copy(descriptions);
			playlist.items = new ArrayList<>(items);
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
			// A new shuffle order is made on every build, even in SEQUENTIAL mode, so a switch to
			// SHUFFLE has one ready.
			playlist.shuffle();
			return playlist;
		}

		/** Stops the expansion, breaking off a fetch that is under way. */
		public void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
			// Read once into a local, as fetchPlaylist may clear the field at the same moment.
			HttpURLConnection c = connection;
			if (c != null) {
				// Breaks off the connection, so a waiting read ends instead of running to its
				// timeout.
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private static <T> List<T> copy(List<T> list) {
			return list != null ? new ArrayList<>(list) : new ArrayList<T>();
		}

		/**
		 * Type "audio" (or none) is an asset file name or an http URL, "live" an endless stream,
		 * "playlist" a .pls URL, which is fetched only when asked to.
		 */
		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length && !cancelled; i++) {
				// Null becomes empty, so each source entry still takes its place in the lists.
				String file = files[i] != null ? files[i].trim() : "";
				String title = entry(titles, i);
				String description = entry(descriptions, i);
				String type = entry(types, i);
				// Every entry is recorded, empty and playlist ones too, so titles, files and
				// descriptions keep the source indexes; items do not.
				this.files.add(file);
				this.titles.add(title);
				this.descriptions.add(description);
				if (file.length() == 0) {
					continue;
				}
				if (isPlaylistEntry(file, type)) {
					// Only network playlists are fetched; a .pls asset name gives no track.
					if (fetch && AudioItem.isNetworkUrl(file)) {
						items.addAll(fetchPlaylist(file, title, description));
					}
				}
				else {
					// -1 marks a live stream, 0 an unknown length.
					long length = "live".equalsIgnoreCase(type) ? -1 : 0;
					items.add(new AudioItem(file, title, description, new AudioItem.StreamInfo(length)));
				}
			}
		}

		/** The tracks of a .pls playlist on the network; none when it fails. */
		private List<AudioItem> fetchPlaylist(String url, String title, String description) {
			List<AudioItem> result = new ArrayList<>();
			HttpURLConnection c = null;
			try {
				URL base = new URL(url);
				c = (HttpURLConnection)base.openConnection();
				// Published so cancel() can disconnect this fetch.
				connection = c;
				c.setConnectTimeout(TIMEOUT_MILLISECS);
				c.setReadTimeout(TIMEOUT_MILLISECS);
				// Any other code gives no tracks and no error.
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = c.getInputStream();
					try {
						parse(base, readText(in, MAX_PLAYLIST_BYTES), title, description, result);
					}
					finally {
						in.close();
					}
				}
			}
			catch (IOException e) {
				// Also drops tracks already parsed when closing the stream fails.
				result.clear();
			}
			finally {
				// Cleared before disconnecting, so a later cancel() does not reach a finished
				// connection.
				connection = null;
				if (c != null) {
					c.disconnect();
				}
			}
			return result;
		}

		/**
		 * PLS: FileN, TitleN, LengthN. A length of -1 marks a live stream; a missing title is the
		 * source entry's.
		 */
		private static void parse(URL base, String text, String title, String description, List<AudioItem> result) {
			String[] keys = {"file", "title", "length"};
			TreeMap<Integer, String[]> entries = new TreeMap<>();
			// Any line ending is accepted: CRLF, CR or LF.
			for (String line : text.split("\r\n|\r|\n")) {
				int eq = line.indexOf('=');
				// Lines without a key before '=', such as "[playlist]", are skipped.
				if (eq <= 0) {
					continue;
				}
				String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
				for (int k = 0; k < keys.length; k++) {
					// Prefix match: "file12" sets field 0 of entry 12; a key matching no prefix is
					// ignored.
					if (key.startsWith(keys[k])) {
						try {
							// Integer.parseInt accepts a sign, so "file-1" is entry -1.
							int n = Integer.parseInt(key.substring(keys[k].length()));
							if (!entries.containsKey(n)) {
								entries.put(n, new String[3]);
							}
							entries.get(n)[k] = line.substring(eq + 1).trim();
						}
						catch (NumberFormatException e) {
							// not a numbered entry (e.g. NumberOfEntries)
						}
					}
				}
			}
			// The TreeMap yields entries by number, so File2 comes before File10 whatever the line
			// order.
			for (String[] e : entries.values()) {
				addEntry(result, base, e[0], e[1], parseLength(e[2]), title, description);
			}
		}

		private static void addEntry(List<AudioItem> result, URL base, String file, String entryTitle, long length,
				String title, String description) {
			if (file == null || file.length() == 0) {
				return;
			}
			try {
				// A relative name resolves against the .pls address, so "a.mp3" lands in the
				// playlist's own folder.
				String url = new URL(base, file).toString();
				String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
				result.add(new AudioItem(url, itemTitle, description, new AudioItem.StreamInfo(length)));
			}
			catch (MalformedURLException e) {
				// left out
			}
		}

		/** Seconds; any negative length means live (-1), an unreadable one unknown (0). */
		private static long parseLength(String s) {
			if (s == null || s.trim().length() == 0) {
				return 0;
			}
			try {
				// Only the first word counts, so "240 sec" reads as 240 and "-5" as -1.
				long length = Long.parseLong(s.trim().split("\\s+")[0]);
				return length < 0 ? -1 : length;
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/**
	 * 	A playlist stored as JSON text (UTF-8) in the app's files.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		public long timestamp;		// System.currentTimeMillis() when written
		public volatile PlaylistFileState state = PlaylistFileState.PENDING;

		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		private void finish(PlaylistFileState newState) {
			// A cancel sticks: a load that ends after it does not overwrite CANCELLED.
			if (state != PlaylistFileState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Reads the named file of the app's files; FileNotFoundException when it is missing,
		 * IOException when it cannot be read or holds no playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = PlaylistFileState.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				String text;
				try {
					// No size limit for the app's own file.
					text = readText(in, Integer.MAX_VALUE);
				}
				finally {
					in.close();
				}
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				p.playlistId = getString(json, "playlistId");
				p.title = getString(json, "title");
				p.source = getString(json, "source");
				p.folder = getString(json, "folder");
				// Missing keys take defaults; an unknown mode name throws
				// IllegalArgumentException, reported below as not a playlist file.
				p.sortOrder = json.optInt("sortOrder");
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = PlaylistMode.valueOf(json.optString("shuffleMode", PlaylistMode.SEQUENTIAL.name()));
				p.titles = getStrings(json.optJSONArray("titles"));
				p.files = getStrings(json.optJSONArray("files"));
				p.descriptions = getStrings(json.optJSONArray("descriptions"));
				JSONObject extras = json.optJSONObject("extras");
				if (extras != null) {
					Iterator<String> names = extras.keys();
					while (names.hasNext()) {
						String name = names.next();
						p.extras.put(name, getString(extras, name));
					}
				}
				// items and timestamp are required; without them a JSONException fails the load.
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(getString(o, "url"), getString(o, "title"), getString(o, "description"),
							new AudioItem.StreamInfo(o.optLong("length")));
					item.artist = getString(o, "artist");
					item.album = getString(o, "album");
					item.year = getString(o, "year");
					p.items.add(item);
				}
				// The shuffled order is stored as indexes into the items
				JSONArray order = json.optJSONArray("shuffle");
				// An order of the wrong length is replaced by a new shuffle; an index out of range
				// throws and fails the load.
				if (order != null && order.length() == p.items.size()) {
					for (int i = 0; i < order.length(); i++) {
						p.shuffledItems.add(p.items.get(order.getInt(i)));
					}
				}
				else {
					p.shuffle();
				}
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				timestamp = json.getLong("timestamp");
				// Set only once everything is read, so a failed load leaves the earlier playlist
				// in place.
				playlist = p;
				finish(PlaylistFileState.DONE);
			}
			catch (IOException e) {
				finish(PlaylistFileState.FAILED);
				throw e;
			}
			catch (JSONException | RuntimeException e) {
				finish(PlaylistFileState.FAILED);
				throw new IOException("Not a playlist file: " + fileName, e);
			}
		}

		/** Writes the playlist as JSON, stamped with the current time. */
		public void write(DataOutputStream out) throws IOException {
			Playlist p = playlist;
			if (p == null) {
				throw new IOException("No playlist to write");
			}
			// Set even when the write then fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlistId", p.playlistId);
				json.put("title", p.title);
				json.put("source", p.source);
				json.put("folder", p.folder);
				json.put("sortOrder", p.sortOrder);
				json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
				json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
				json.put("currentIndex", p.currentIndex);
				json.put("titles", new JSONArray(p.titles != null ? p.titles : new ArrayList<String>()));
				json.put("files", new JSONArray(p.files != null ? p.files : new ArrayList<String>()));
				json.put("descriptions", new JSONArray(p.descriptions != null ? p.descriptions : new ArrayList<String>()));
				json.put("extras", new JSONObject(p.extras != null ? p.extras : new HashMap<String, String>()));
				JSONArray items = new JSONArray();
				JSONArray order = new JSONArray();
				List<AudioItem> list = p.items != null ? p.items : new ArrayList<AudioItem>();
				for (AudioItem item : list) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("length", item.streamInfo.length);
					items.put(o);
				}
				json.put("items", items);
				// Saved only when the order holds these items; otherwise load makes a new shuffle.
				if (p.hasShuffleOrder()) {
					for (AudioItem item : p.shuffledItems) {
						// indexOf finds the item itself first, so equal items keep their own
						// indexes.
						order.put(indexOf(list, item));
					}
					json.put("shuffle", order);
				}
				// Raw UTF-8 bytes, not writeUTF, so load can read the file back as plain text.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				throw new IOException("Could not write the playlist", e);
			}
		}

		private static String getString(JSONObject json, String name) {
			// A JSON null reads back as null, not as the string "null" that optString gives.
			return json.isNull(name) ? null : json.optString(name);
		}

		private static List<String> getStrings(JSONArray array) {
			List<String> list = new ArrayList<>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					list.add(array.isNull(i) ? null : array.optString(i));
				}
			}
			return list;
		}
	}
}
