package com.pelverel.lagubaliunited;

final class Audio296366TrackInfoTaskListener
implements LookupCallbacks.LookupListener {
    final Audio296366 this$0;
    final AudioItem val$item;

    Audio296366TrackInfoTaskListener(Audio296366 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onLookupError(String string, int n) {
        // Code -3 stores the text in lastBadHtml. Code -1 falls through to the same store, and
        // every other code is ignored.
        switch (n) {
            default: {
                return;
            }
            case -3: {
                this.this$0.lastBadHtml = string;
                return;
            }
            case -1: 
        }
        this.this$0.lastBadHtml = string;
    }

    @Override
    public final void onLookupResult(TrackInfo2 lookupResult) {
        this.this$0.showTrackInfo(this.val$item, lookupResult);
    }
}
