package com.drarivel.bestsong;

import android.content.Context;

/** Titles of the app's screens, in the order of R.array.activity_000_classes. */
public final class ActivityTitles {

	private static final int[] TITLES = {
		R.string.Audio529167_activity_title,
	};

	private ActivityTitles() {
	}

	/** The title of the screen at index, or the app's name for an index outside the list. */
	public static String getTitle(Context context, int index) {
		// An index outside the list, such as -1 or 1 when there is one title, falls back to
		// app_name.
		if (index >= 0 && index < TITLES.length) {
			return context.getString(TITLES[index]);
		}
		return context.getString(R.string.app_name);
	}
}
