package com.pelverel.lagubaliunited;

final class Audio296365$16
    implements TrackLookup.LookupListener
{

    final Audio296365 this$0;
    final AudioItem val$sr;

    Audio296365$16(Audio296365 audio, AudioItem item)
    {
        this$0 = audio;
        val$sr = item;
    }

    @Override
    public final void onLookupError(String response, int error)
    {
        switch(error)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = response;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onLookupResult(LookupResult m)
    {
        this$0.showTrackInfo(val$sr, m);
    }
}
