package com.pelverel.lagubaliunited;

final class Audio296365TrackInfoTaskListener
    implements LookupCallbacks.LookupListener
{

    final Audio296365 this$0;
    final AudioItem val$sr;

    Audio296365TrackInfoTaskListener(Audio296365 audio, AudioItem item)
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
        this$0.runOnUiThread(new Audio296365ErrorRunnable(this$0));
    }

    @Override
    public final void onLookupResult(TrackInfo2 m)
    {
        this$0.showTrackInfo(val$sr, m);
    }
}
