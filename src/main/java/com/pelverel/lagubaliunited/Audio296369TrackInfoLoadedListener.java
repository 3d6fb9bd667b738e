/*
 * Shows the tags read for one item in dialog 2 on the owner. The item supplies the title and
 * description, and the TrackInfo supplies artist, album and year.
 */
package com.pelverel.lagubaliunited;

final class Audio296369TrackInfoLoadedListener implements TrackInfoListener {
    final Audio296369 owner;
    final AudioItem audioItem;

    Audio296369TrackInfoLoadedListener(Audio296369 audio296369, AudioItem audioItem) {
        this.owner = audio296369;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 shows the details.
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings
        // so no earlier track's tags remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // TrackInfo supplies no shoutcast value here, so that field is cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.updateSeekBar();
        this.owner.showDialog(2);
    }
}
