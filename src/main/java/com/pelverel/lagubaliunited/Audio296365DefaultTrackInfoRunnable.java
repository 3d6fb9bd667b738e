package com.pelverel.lagubaliunited;

final class Audio296365DefaultTrackInfoRunnable
    implements Runnable
{

    final Audio296365 this$0;
    final AudioItem val$sr;

    Audio296365DefaultTrackInfoRunnable(Audio296365 audio, AudioItem item)
    {
        this$0 = audio;
        val$sr = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.updateSeekBar();
        // The values are set after resetTrackInfoState, so the reset cannot clear them.
        this$0.trackInfoTitle = val$sr.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$sr.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
