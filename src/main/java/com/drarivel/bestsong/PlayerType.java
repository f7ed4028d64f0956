package com.drarivel.bestsong;

/** How tracks are played. The app has one player, which streams (or plays a downloaded copy). */
public enum PlayerType {
	/**
	 * The sole value, so any PlayerType that is not null is STREAM.
	 */
	STREAM
}
