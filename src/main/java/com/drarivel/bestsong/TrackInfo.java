/*
 * Holds a track's artist, album and year as strings, null until set.
 */
package com.drarivel.bestsong;

public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
