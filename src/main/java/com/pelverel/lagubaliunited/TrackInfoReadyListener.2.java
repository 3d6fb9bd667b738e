/*
 * Fills the owner's track-info fields from a TrackInfo for one audio item and shows dialog 2,
 * after first removing dialog 3 and clearing any earlier info.
 */
package com.pelverel.lagubaliunited;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio296355 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio296355 xowner, AudioItem xitem) {
		owner = xowner;
		item = xitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// remove old dialog
		owner.removeDialog(3);
		// clear internals
		owner.clearTrackInfo();
		// prepare dialog
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set blank rather
		// than left null.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// update views and display
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
