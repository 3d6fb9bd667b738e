package com.pelverel.lagubaliunited;

final class Audio296365TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio296365 this$0;
    final AudioItem val$sr;

    Audio296365TrackInfoLoadedListener(Audio296365 audio, AudioItem item)
    {
        this$0 = audio;
        val$sr = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$sr.title;
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$sr.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.updateSeekBar();
        // Dialog 3 was removed first, so only dialog 2 is shown.
        this$0.showDialog(2);
    }
}
