package com.drarivel.bestsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad loader: ads are not rebuilt in this app, so it loads nothing and
 * shows nothing; the ad layout stays empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/**
	 * Both arguments are ignored, so the layout keeps whatever views it already holds.
	 */
	public static void load(Activity activity, LinearLayout layout) {
	}

	public static void restart() {
	}
}
