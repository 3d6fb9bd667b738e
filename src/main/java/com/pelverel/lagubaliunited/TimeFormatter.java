package com.pelverel.lagubaliunited;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative value gives "0:00". */
	public static String format(int ms) {
		int seconds = ms < 0 ? 0 : ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
