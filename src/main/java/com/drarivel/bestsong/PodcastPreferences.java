package com.drarivel.bestsong;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {

	private static final String PREFERENCES = "com.drarivel.bestsong.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	/** The stored player type, or STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try {
			// A stored name that matches no PlayerType constant makes valueOf throw, caught below;
			// renaming a constant resets users to STREAM.
			return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
