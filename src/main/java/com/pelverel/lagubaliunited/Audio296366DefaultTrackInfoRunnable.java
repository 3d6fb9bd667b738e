/*
 * Shows dialog 2 for an item from its own title and description alone, after removing dialog 3.
 * Artist, album, year and shoutcast text are set to empty strings so nothing from the previous
 * item remains.
 */
package com.pelverel.lagubaliunited;

final class Audio296366DefaultTrackInfoRunnable
implements Runnable {
    final Audio296366 owner;
    final AudioItem item;

    Audio296366DefaultTrackInfoRunnable(Audio296366 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.updateSeekBarState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
