/*
 * Single-method callback through which a TrackInfo is passed to its receiver.
 */
package com.drarivel.bestsong;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
