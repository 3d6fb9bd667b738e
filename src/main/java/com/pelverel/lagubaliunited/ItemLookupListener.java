/*
 * Lookup callback bound to one AudioItem. A result is passed with that item to showTrackInfo. For
 * error codes -3 and -1, the returned string is stored in lastBadHtml, and other codes are
 * ignored.
 */
package com.pelverel.lagubaliunited;

final class ItemLookupListener implements LookupCallbacks.LookupListener {

    final Audio296361 audio;
    final AudioItem item;

    ItemLookupListener(Audio296361 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onLookupResult(TrackInfo2 result) {

	audio.showTrackInfo(item, result);

    }

    @Override
    public final void onLookupError(String s, int errorCode) {

	switch (errorCode) {

	    case -3 :
		audio.lastBadHtml = s;
		break;

	    case -1 :
		audio.lastBadHtml = s;
		break;

	}

    }

}
