/*
 * Passes one audio item's lookup outcome to the owner, and a successful result is shown through
 * showTrackInfo together with that item.
 */
package com.pelverel.lagubaliunited;

final class TrackInfoLookupHandler implements LookupCallbacks.LookupListener {
	
	final Audio296355 owner;
	final AudioItem item;
	
	/*
	 * ctor
	 */
	TrackInfoLookupHandler(Audio296355 xowner, AudioItem xitem) {
		owner = xowner;
		item = xitem;
	}
	
	/*
	 * lookup completed
	 */
	@Override
	public final void onLookupResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	/*
	 * lookup error
	 */
	@Override
	public final void onLookupError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message in lastBadHtml, and every other code is
		// ignored.
		switch (errorCode) {
			case -3 :
			case -1 :
				owner.lastBadHtml = message;
				break;
			default : break;
		}
	}
}
