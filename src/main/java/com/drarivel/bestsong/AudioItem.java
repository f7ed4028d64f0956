package com.drarivel.bestsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is either the name of an asset file in the playlist's folder,
 * or an http(s) URL that is streamed or downloaded.
 */
public class AudioItem implements Parcelable {

	/**
	 * 	What is known about the stream before it plays.
	 */
	public static final class StreamInfo {
		/** Length in seconds; 0 when unknown, -1 for an endless live stream. */
		public long length;

		public StreamInfo() {
		}

		public StreamInfo(long length) {
			this.length = length;
		}

		public boolean isLive() {
			// Only -1 means live; any other negative is neither live nor a known length.
			return length == -1;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String url;
	public StreamInfo streamInfo;

	public AudioItem(String url, String title, String description, StreamInfo streamInfo) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamInfo = streamInfo != null ? streamInfo : new StreamInfo();
	}

	private AudioItem(Parcel in) {
		// Java evaluates arguments left to right, so the reads follow writeToParcel's order: url,
		// title, description, length.
		this(in.readString(), in.readString(), in.readString(), new StreamInfo(in.readLong()));
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	/** An empty placeholder that matches no track. */
	public static AudioItem none() {
		return new AudioItem(null, null, null, null);
	}

	/** True for an http(s) URL, which can be shared. */
	public boolean hasUrl() {
		return isNetworkUrl(url);
	}

	/** True when the track plays from the network rather than from the assets. */
	public boolean hasStream() {
		return isNetworkUrl(url);
	}

	/** True when the url names a file in the playlist's assets folder. */
	public boolean isAsset() {
		// A null or empty url is neither an asset nor a stream.
		return url != null && url.length() > 0 && !isNetworkUrl(url);
	}

	static boolean isNetworkUrl(String url) {
		if (url == null) {
			return false;
		}
		String s = url.trim().toLowerCase(Locale.US);
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * Trims the url, lower-cases its scheme and host and drops a trailing slash, so that
	 * "HTTP://Host:8000/a/" and "http://host:8000/a" compare equal. Null stays null.
	 */
	public static String normalize(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		int schemeEnd = s.indexOf("://");
		// Without "://" after at least one character, only a trailing slash is dropped.
		if (schemeEnd > 0) {
			int hostStart = schemeEnd + 3;
			int hostEnd = hostStart;
			// The host runs to the first '/', '?' or '#', so user info and port are lower-cased
			// with it.
			while (hostEnd < s.length() && "/?#".indexOf(s.charAt(hostEnd)) < 0) {
				hostEnd++;
			}
			s = s.substring(0, hostEnd).toLowerCase(Locale.US) + s.substring(hostEnd);
		}
		// Only one trailing slash is dropped: "a//" becomes "a/".
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** True when both items are present and their normalized urls agree, ignoring case. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.url == null || b.url == null) {
			return false;
		}
		// equalsIgnoreCase also folds the path, so "/A.mp3" and "/a.mp3" count as the same track.
		return normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// Compares raw urls and every tag, so items isSameTrack matches may still differ here;
		// streamInfo is never null, as the constructor replaces null.
		return ObjectsEquality.equal(url, other.url)
				&& ObjectsEquality.equal(title, other.title)
				&& ObjectsEquality.equal(description, other.description)
				&& ObjectsEquality.equal(artist, other.artist)
				&& ObjectsEquality.equal(album, other.album)
				&& ObjectsEquality.equal(year, other.year)
				&& streamInfo.length == other.streamInfo.length;
	}

	@Override
	public int hashCode() {
		int h = 17;
		for (String s : new String[] {url, title, description, artist, album, year}) {
			h = 31 * h + (s != null ? s.hashCode() : 0);
		}
		// Uses the same fields as equals, so equal items have equal hashes.
		return 31 * h + Long.hashCode(streamInfo.length);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// Written fourth; the private constructor reads it in the same place.
		out.writeLong(streamInfo.length);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
