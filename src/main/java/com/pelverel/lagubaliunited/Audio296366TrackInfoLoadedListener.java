/*
 * Shows the tags read for one item in dialog 2 on the owner. The item gives title and description,
 * the TrackInfo gives artist, album and year, and the shoutcast text is cleared.
 */
package com.pelverel.lagubaliunited;

final class Audio296366TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio296366 owner;
    final AudioItem item;

    Audio296366TrackInfoLoadedListener(Audio296366 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // With a null trackInfo the dialog still opens, with empty artist, album and year in place
        // of the previous track's values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.updateSeekBarState();
        this.owner.showDialog(2);
    }
}
