/*
 * Forwards track-info lookup outcomes for one AudioItem to its Audio296366 owner: a result goes to
 * showTrackInfo, and an error with code -3 or -1 stores the error string in lastBadHtml while
 * other codes are ignored.
 */
package com.pelverel.lagubaliunited;

final class Audio296366TrackInfoTaskListener
implements LookupCallbacks.LookupListener {
    final Audio296366 owner;
    final AudioItem item;

    Audio296366TrackInfoTaskListener(Audio296366 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupError(String string, int n) {
        switch (n) {
            default: {
                return;
            }
            case -3: {
                this.owner.lastBadHtml = string;
                return;
            }
            // Code -1 leaves the switch and reaches the store after it.
            case -1: 
        }
        this.owner.lastBadHtml = string;
    }

    @Override
    public final void onLookupResult(TrackInfo2 lookupResult) {
        this.owner.showTrackInfo(this.item, lookupResult);
    }
}
