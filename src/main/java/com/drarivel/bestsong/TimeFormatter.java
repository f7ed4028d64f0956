package com.drarivel.bestsong;

import java.util.Locale;

public class TimeFormatter {

	/** Formats milliseconds as m:ss, or h:mm:ss from an hour on. Negative times show as 0:00. */
	public static String format(int ms) {
		// Truncates to whole seconds: 59999 ms gives 0:59, 3600000 gives 1:00:00.
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits in every locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
