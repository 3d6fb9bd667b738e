package com.pelverel.lagubaliunited;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread.
 */
public interface TrackInfoListener {
	/**
	 * @param info the tags, or null when the file could not be read
	 */
	void onTrackInfo(TrackInfo info);
}
