/*
 * Relays lookup results for one audio item to the owner: a result goes to showTrackInfo, and an
 * error posts an Audio296336ErrorRunnable to the owner's UI thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296336LookupListener implements LookupCallbacks.LookupListener 
{
	final Audio296336 owner;
	final AudioItem item;
	
	Audio296336LookupListener(Audio296336 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLookupResult(TrackInfo2 trackInfo2) {
		owner.showTrackInfo(item, trackInfo2);
	}
	
	@Override
	public final void onLookupError(String documentString, int errorCause) {
		// these error causes come with the document that failed
		switch (errorCause) {
			// Causes -3 and -1 store the document in owner.lastBadHtml; any other cause leaves it
			// unchanged, but every error still shows the toast.
			case -3:
				// FALL THROUGH
			case -1:
				owner.lastBadHtml = documentString;
				break;
			default:
				break;
		}
		owner.runOnUiThread(new Audio296336ErrorRunnable(owner));
	}

}
