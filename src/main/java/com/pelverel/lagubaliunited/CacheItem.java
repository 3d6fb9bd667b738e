package com.pelverel.lagubaliunited;

/**
 * The cache entry of one url: whether its file is downloaded, its state, its resume position and
 * the temporary file of a running download.
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	/** True when the downloaded file is there to be played. */
	public boolean available;
	public CacheState state = CacheState.NONE;
	/** Resume position in milliseconds. */
	public int position;
	public String tempPath = "";

	/** A new item with no file, state NONE and position 0. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
