/*
 * Shows the tags read for one item in dialog 2 on the owner. The item gives the title and
 * description, and the TrackInfo gives artist, album and year.
 */
package com.pelverel.lagubaliunited;

final class Audio296335TrackInfoLoadedListener implements TrackInfoListener {

    final Audio296335 owner;
	final AudioItem item;

    Audio296335TrackInfoLoadedListener(Audio296335 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // no earlier track's tags remain.
        if (info != null) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
        } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";        	
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.setupRecyclerView();
		// The fields and the flag are set before showDialog(2) so the dialog is built from them.
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
