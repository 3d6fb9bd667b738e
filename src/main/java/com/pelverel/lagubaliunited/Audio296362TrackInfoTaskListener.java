/*
 * Routes a lookup's outcome for one item back to Audio296362. A result goes to showTrackInfo with
 * the item kept at construction, and an error posts Audio296362ErrorRunnable on the UI thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296362TrackInfoTaskListener implements LookupCallbacks.LookupListener {

    Audio296362TrackInfoTaskListener(final Audio296362 audio, final AudioItem item) {
    	this.outer = audio;
    	this.item = item;
    }
	
    final Audio296362 outer;
    final AudioItem item;

	@Override
	public final void onLookupResult(TrackInfo2 service) {
		outer.showTrackInfo(item, service);
	}

    @Override
    public final void onLookupError(final String error, final int which) {
        // Only codes -3 and -1 record the error text. All other codes are ignored.
        switch (which) {
        case -3:
        	// fall-through...
        case -1:
            outer.lastErrorHtml = error;
        break;
        }
        // Every error code reaches this post, so the toast appears even when the text is not kept.
        outer.runOnUiThread(new Audio296362ErrorRunnable(outer));
    }
}
