/*
 * Routes lookup callbacks for one AudioItem to the page: a result goes to showTrackInfo together
 * with the item, and some errors keep their text on the page.
 */
package com.pelverel.lagubaliunited;

final class Audio296363TrackInfoTaskListener implements LookupCallbacks.LookupListener {
    final Audio296363 audio;
    final AudioItem item;

    Audio296363TrackInfoTaskListener(Audio296363 page, AudioItem audioitem) {
        audio = page;
        item = audioitem;
    }

    @Override
    public final void onLookupError(String s, int i) {
        // Only codes -1 and -3 store the string in lastBadHtml; every other code is ignored, and
        // no error path touches dialogs or track-info fields here.
        switch (i) {
        case -1: 
        case -3: 
            audio.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onLookupResult(TrackInfo2 lookupresult) {
        audio.showTrackInfo(item, lookupresult);
    }
}
