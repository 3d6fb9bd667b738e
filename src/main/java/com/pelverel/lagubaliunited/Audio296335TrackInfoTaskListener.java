/*
 * Passes the outcome of one item's track-info lookup to its Audio296335 owner: a result goes to
 * showTrackInfo, and any error posts an error runnable to the UI thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296335TrackInfoTaskListener implements LookupCallbacks.LookupListener {
    
    final Audio296335 owner;
	final AudioItem item;

    Audio296335TrackInfoTaskListener(Audio296335 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void onLookupResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLookupError(String message, int resultCode) {		
		// Codes -3 and -1 also store the message in lastBadHtml.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
		owner.runOnUiThread(new Audio296335ErrorRunnable(owner));
	}

}
