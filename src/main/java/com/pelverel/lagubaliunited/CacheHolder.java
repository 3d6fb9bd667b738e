package com.pelverel.lagubaliunited;

/**
 * A url -> {@link CacheItem} store for downloaded audio. Setters create the item for a url that
 * has none yet; getters return a neutral value (NONE, "", an empty item, false) for unknown urls.
 */
public interface CacheHolder {

	/** Told about every change of an item's state. */
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}

	void setListener(StatusListener listener);

	boolean hasItem(String url);

	/** True when the item's file has been downloaded (the item is marked available). */
	boolean isDownloaded(String url);

	CacheItem.CacheState getStatus(String url);

	void setStatus(String url, CacheItem.CacheState state);

	void setAvailable(String url, boolean available);

	void setTempPath(String url, String tempPath);

	/** Stores the resume position (ms) of the item. */
	void setPosition(String url, int position);

	void setStatusAt(String url, int position, CacheItem.CacheState state);

	/** The folder holding the downloaded files. */
	String getCachePath();

	/** The final file of the url's download. */
	String getPath(String url);

	String getTempPath(String url);

	/** The temporary file a download of the url is written to. */
	String createPath(String url);

	CacheItem getItem(String url);
}
