/*
 * Copies a TrackInfo result for one item into the owner's track-info fields. It then refreshes the
 * owner's list and seek bar, and swaps dialog 3 for dialog 2.
 */
package com.pelverel.lagubaliunited;

final class AudioInfoCallback implements TrackInfoListener {
		
	final Audio296364 owner;
	final AudioItem item;
	
	AudioInfoCallback(Audio296364 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			/* No info for the track, so reset the values. */
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not info arrived, and title and description
		// always come from the item, not the lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		/* Update info for current track. */
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
