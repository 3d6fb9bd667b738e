package com.pelverel.lagubaliunited;

import android.text.Html;

/**
 * The status of a live stream, read from its server's SHOUTcast-v1 status page (/7.html), whose
 * body is one line "current,status,peak,max,unique,bitrate,songtitle". The song title is kept in
 * the inherited title field.
 */
public class TrackInfo2 extends TrackInfo {
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	/** Stream status: non-zero means the stream is online. */
	public int status;
	public String currentListeners = "";
	public String uniqueListeners = "";
	public String peakListeners = "";
	public String maxListeners = "";
	public String bitrate = "";

	private TrackInfo2() {
		title = "";
	}

	/**
	 * Parses the text of a status page.
	 *
	 * @throws IllegalArgumentException when the text is not a status page
	 */
	public TrackInfo2(String page) {
		String text = page;
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		if (start >= 0) {
			int end = lower.indexOf("</body>", start);
			text = page.substring(start + 6, end >= 0 ? end : page.length());
		}

		// The song title is last and may itself contain commas.
		String[] values = text.trim().split(",", 7);
		if (values.length < 7) {
			throw new IllegalArgumentException("Not a status page: " + page);
		}

		currentListeners = number(values[0]);
		status = Integer.parseInt(number(values[1]));
		peakListeners = number(values[2]);
		maxListeners = number(values[3]);
		uniqueListeners = number(values[4]);
		bitrate = number(values[5]);
		title = Html.fromHtml(values[6]).toString().trim();
	}

	/**
	 * The one "no information" instance; callers compare with it by identity.
	 */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/**
	 * The song now playing on the stream, "" when there is none.
	 */
	public String getSongTitle() {
		return title != null ? title : "";
	}

	/**
	 * Returns the trimmed value, throwing NumberFormatException (an IllegalArgumentException)
	 * when it is not a whole number.
	 */
	private static String number(String value) {
		String trimmed = value.trim();
		Integer.parseInt(trimmed);
		return trimmed;
	}
}
