package com.pelverel.lagubaliunited;

/**
 * The two flags the cache-sync task reads. There is no setting for them: both are on.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	/** Cached files are kept: an entry stays available while its file exists. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Queued downloadable items start downloading. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
