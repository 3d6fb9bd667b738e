package com.pelverel.lagubaliunited;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as read by AssetTrackInfoTask and RemoteTrackInfoTask. A tag the
 * file does not have is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;

	public TrackInfo() {
	}

	/**
	 * Reads the tags from a retriever whose data source is already set.
	 */
	public TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
