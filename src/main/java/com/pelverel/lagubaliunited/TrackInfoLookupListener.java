package com.pelverel.lagubaliunited;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class TrackInfoLookupListener implements LookupCallbacks.LookupListener {
	
	private final Audio296341 audio;
	private final AudioItem item;
	
	TrackInfoLookupListener(Audio296341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Pass the lookup result on to the activity.
	 */
	@Override
	public final void onLookupResult(TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Keep the error message for the error codes -3 and -1.
	 */
	@Override
	public final void onLookupError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 record the message. Other codes are ignored and leave the previous
		// lookupErrorMessage in place.
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
