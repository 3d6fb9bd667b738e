/*
 * Fills the owner's track-info fields from a TrackInfo for one item, using empty strings for
 * artist, album and year when the info is null, then refreshes the playlist adapter and seek bar
 * and shows dialog 2. Title and description come from the item itself, and the shoutcast field is
 * cleared in both cases.
 */
package com.pelverel.lagubaliunited;

final class Audio296336TrackInfoListener implements TrackInfoListener {
	final Audio296336 owner;
	final AudioItem item;

	Audio296336TrackInfoListener(Audio296336 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
