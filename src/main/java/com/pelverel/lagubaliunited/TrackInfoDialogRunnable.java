package com.pelverel.lagubaliunited;

final class TrackInfoDialogRunnable implements Runnable {
	
	final Audio296355 owner;
	final AudioItem item;
	
	TrackInfoDialogRunnable(Audio296355 xowner, AudioItem xitem) {
		owner = xowner;
		item = xitem;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// remove old dialog
		owner.removeDialog(3);
		// clear internals
		owner.clearTrackInfo();
		// Artist, album and year are always blank here.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// update views
		owner.updateTrackInfoViews();
		// show dialog
		owner.showingTrackInfo = true;
		// prepare dialog
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
