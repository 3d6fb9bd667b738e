package com.pelverel.lagubaliunited;

final class Audio296366TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio296366 this$0;
    final AudioItem val$item;

    Audio296366TrackInfoLoadedListener(Audio296366 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateSeekBarState();
        this.this$0.showDialog(2);
    }
}
