/*
 * Receives the results of a track-info lookup for one audio item. A result goes straight to the
 * owner's showTrackInfo. An error queues an error runnable on the UI thread, and for reasons -3
 * and -1 the HTML input is also kept in lastBadHtml.
 */
package com.pelverel.lagubaliunited;

final class Audio296369TrackInfoTaskListener implements LookupCallbacks.LookupListener {
    final Audio296369 owner;
    final AudioItem audioItem;

    Audio296369TrackInfoTaskListener(Audio296369 audio296369, AudioItem audioItem) {
        this.owner = audio296369;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(TrackInfo2 lookupResult) {
        this.owner.showTrackInfo(this.audioItem, lookupResult);
    }

    @Override
    public final void onLookupError(String htmlInput, int reason) {
        // The error runnable is queued before the reason is checked, so every error reason queues
        // it.
        this.owner.runOnUiThread(new Audio296369ErrorRunnable(this.owner));
        switch (reason) {
            case -3:
            case -1:
                this.owner.lastBadHtml = htmlInput;
                return;
            default:
                return;
        }
    }
}
