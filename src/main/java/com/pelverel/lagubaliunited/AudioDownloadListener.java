/*
 * Passes lookup callbacks for one AudioItem to its owner, which shows the track-info dialog with
 * the result.
 */
package com.pelverel.lagubaliunited;

final class AudioDownloadListener implements LookupCallbacks.LookupListener {

	final Audio296364 owner;
	final AudioItem item;
	
	AudioDownloadListener(Audio296364 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void onLookupResult(TrackInfo2 result) {
		owner.showTrackInfoDialog(item, result);
	}
		
	@Override
	public final void onLookupError(String error, int errorcode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; any other code is ignored.
		switch (errorcode) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		}
	}
}
