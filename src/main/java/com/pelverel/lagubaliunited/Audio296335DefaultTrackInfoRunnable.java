/*
 * Fills the owner's track-info fields for one item from the item alone, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item, and artist, album, year and
 * shoutcast text are set to empty strings.
 */
package com.pelverel.lagubaliunited;

final class Audio296335DefaultTrackInfoRunnable implements Runnable { 

    final Audio296335 owner;
	final AudioItem item;

    Audio296335DefaultTrackInfoRunnable(Audio296335 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.setupRecyclerView();
		// The flag is set before showDialog(2), as in the lookup path.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
