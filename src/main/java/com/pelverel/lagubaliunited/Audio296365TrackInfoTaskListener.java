/*
 * Passes a lookup's outcome for one item to Audio296365. A result goes to showTrackInfo, and an
 * error posts Audio296365ErrorRunnable on the UI thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296365TrackInfoTaskListener
    implements LookupCallbacks.LookupListener
{

    final Audio296365 owner;
    final AudioItem item;

    Audio296365TrackInfoTaskListener(Audio296365 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onLookupError(String response, int error)
    {
        // Codes -3 and -1 keep the response in lastBadHtml. Any other code leaves the earlier text
        // in place.
        switch(error)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = response;
            break;
        default:
            break;
        }
        owner.runOnUiThread(new Audio296365ErrorRunnable(owner));
    }

    @Override
    public final void onLookupResult(TrackInfo2 m)
    {
        owner.showTrackInfo(item, m);
    }
}
