/*
 * Copies a fetched TrackInfo into the parent's track-info fields, taking title and description
 * from the item. It then removes dialog 3, refreshes the view, stops the spinner and shows dialog
 * 2.
 */
package com.pelverel.lagubaliunited;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(final Audio296339 parent, final AudioItem item) {
		mParent = parent;
		mItem = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		mParent.removeDialog(3);
		
		mParent.updateSeekBar();
		
		mParent.trackInfoTitle = mItem.title;
		
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			mParent.trackInfoArtist = trackInfo.artist;
			mParent.trackInfoAlbum = trackInfo.album;
			mParent.trackInfoYear = trackInfo.year;
		} else {
			mParent.trackInfoArtist = "";
			mParent.trackInfoAlbum = "";
			mParent.trackInfoYear = "";
		}
		
		mParent.trackInfoShoutcast = "";
		mParent.trackInfoDescription = mItem.description;
		
		mParent.refreshPlaylistView();
		mParent.showingTrackInfo = true;
		mParent.stopRefreshSpinner();
		mParent.showDialog(2);
	}
	
	private final Audio296339 mParent;
	private final AudioItem mItem;
}
