/*
 * A Runnable that fills the owner's track-info fields from the audio item alone, using only its
 * title and description and blanking the artist, album, year and Shoutcast fields. It then closes
 * dialog 3, hides the refresh action, updates the seek bar and adapter, and opens dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296369DefaultTrackInfoRunnable implements Runnable {
    final Audio296369 owner;
    final AudioItem audioItem;

    Audio296369DefaultTrackInfoRunnable(Audio296369 audio296369, AudioItem audioItem) {
        this.owner = audio296369;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.updateSeekBar();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.refreshAdapter();
        // The flag is set before showDialog, so the owner already counts the info as showing when
        // the dialog is created.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
