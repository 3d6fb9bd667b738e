/*
 * Fills the parent's track-info fields from the audio item alone, with blank artist, album, year
 * and shoutcast, then removes dialog 3, stops the spinner, refreshes the playlist view and shows
 * dialog 2.
 */
package com.pelverel.lagubaliunited;

final class FallbackTrackInfoTask implements Runnable {
	FallbackTrackInfoTask(final Audio296339 parent, final AudioItem item) {
		mParent = parent;
		mItem = item;
	}
	
	@Override
	public final void run() {
		mParent.removeDialog(3);
		
		mParent.updateSeekBar();
		mParent.stopRefreshSpinner();
		
		mParent.trackInfoTitle = mItem.title;
		
		mParent.trackInfoArtist = "";
		mParent.trackInfoAlbum = "";
		mParent.trackInfoYear = "";
		
		mParent.trackInfoShoutcast = "";
		mParent.trackInfoDescription = mItem.description;
		
		mParent.refreshPlaylistView();
		mParent.showingTrackInfo = true;
		mParent.showDialog(2);
	}
	
	private final Audio296339 mParent;
	private final AudioItem mItem;
}
