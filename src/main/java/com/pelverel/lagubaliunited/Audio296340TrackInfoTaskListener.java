/*
 * Passes a lookup result for the item to Audio296340.showTrackInfo, and on error keeps the message
 * in lastBadHtml for sources -3 and -1.
 */
package com.pelverel.lagubaliunited;

final class Audio296340TrackInfoTaskListener implements LookupCallbacks.LookupListener {
	final Audio296340 outer;
	final AudioItem item;
	
	
	Audio296340TrackInfoTaskListener(Audio296340 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onLookupResult(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}


	@Override
	public final void onLookupError(String errorMessage, int lookupSource) {
		// only these sources keep their error text
		switch (lookupSource) {
			case -3 :
			case -1 : {
				outer.lastBadHtml = errorMessage;
				break;
			}
			// Errors from any other source are dropped and leave the activity unchanged.
			default :
				break;
		}
	}
}
