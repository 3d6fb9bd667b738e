/*
 * Shows dialog 2 for one item using only its title and description, after clearing the artist,
 * album, year and shoutcast fields; showingTrackInfo is set just before showDialog.
 */
package com.pelverel.lagubaliunited;

final class Audio296336ShowInfoRunnable implements Runnable 
{
	final Audio296336 owner;
	final AudioItem item;
	
	Audio296336ShowInfoRunnable(Audio296336 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshButton();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
