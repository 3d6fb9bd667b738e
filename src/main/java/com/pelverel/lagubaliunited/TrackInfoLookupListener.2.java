/*
 * Passes a successful track-info lookup for one item to a static helper on Audio296360; on error
 * it stores the message in audio.trackInfoError only for error ids -3 and -1 and ignores every
 * other id.
 */
package com.pelverel.lagubaliunited;

final class TrackInfoLookupListener implements TrackInfoFetcher.Listener {
final Audio296360 audio;
final AudioItem item;

TrackInfoLookupListener(Audio296360 p, AudioItem item) {
	audio = p;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo2 info) {
	Audio296360.access$3100(audio, this.item, info);
}

@Override
public final void onError(String errorMessage, int errorID) {
	switch(errorID) {
		case -3:
		case -1:
			audio.trackInfoError = errorMessage;
		break;
		default:
		break;
	}
}
}
