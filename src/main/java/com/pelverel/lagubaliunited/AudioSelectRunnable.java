/*
 * Swaps dialog 3 for dialog 2 for a selected item, showing only its title and description. Artist,
 * album, year and Shoutcast are blanked so values from an earlier track don't linger.
 */
package com.pelverel.lagubaliunited;

final class AudioSelectRunnable implements Runnable {

	final Audio296364 owner;
	final AudioItem item;
	
	AudioSelectRunnable(Audio296364 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		/* Update info for current track. */
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
