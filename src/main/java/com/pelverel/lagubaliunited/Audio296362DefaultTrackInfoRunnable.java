/*
 * Fills the Audio296362 screen's track-info fields from an AudioItem alone, blanking artist,
 * album, year and shoutcast, after closing dialog 3 and stopping the refresh animation, then shows
 * dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296362DefaultTrackInfoRunnable implements Runnable {

    Audio296362DefaultTrackInfoRunnable(final Audio296362 audio, final AudioItem item) {
    	this.outer = audio;
    	this.item = item;
    }
	
    final Audio296362 outer;
    final AudioItem item;

	@Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.updateSeekBar();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The adapter is refreshed only after every field has been assigned.
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
