package com.drarivel.bestsong;

/**
 * What a track info lookup found: the stream or track title, and the Shoutcast figures (left at 0
 * when the source has none).
 */
public class TrackMetadata {

	/**
	 * Shared instance: changing its public fields would change every later empty() result.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(null);

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String streamTitle;

	TrackMetadata(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	/** The one instance that stands for "nothing found". */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		// A null title reads as an empty string, so callers need no null check.
		return streamTitle != null ? streamTitle : "";
	}
}
