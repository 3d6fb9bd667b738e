/*
 * When track info arrives, fills the screen's fields with the item's title and description and the
 * info's artist, album and year, then refreshes the list and seek bar and shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296362TrackInfoLoadedListener implements TrackInfoListener {

	Audio296362TrackInfoLoadedListener(final Audio296362 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
    final Audio296362 outer;
    final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings rather than leaving them null
        // or keeping the old values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.updateSeekBar();
        outer.showDialog(2);
	}
}
