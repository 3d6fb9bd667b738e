package com.pelverel.lagubaliunited;

/**
 * Holds the listener type of HtmlTrackInfoTask.
 */
public class LookupCallbacks {
	/**
	 * Receives the result of a live-stream status lookup, on the main thread.
	 */
	public interface LookupListener {
		void onLookupResult(TrackInfo2 info);

		/**
		 * @param html the stream uri whose status page could not be had
		 * @param code -1 when a page came back but is not a status page, -3 when no page came back
		 */
		void onLookupError(String html, int code);
	}
}
