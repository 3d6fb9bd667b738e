/*
 * Feeds a track lookup's outcome back to the activity: a result goes to showTrackInfo with the
 * track captured at construction, while an error keeps the HTML only for codes -3 and -1.
 */
package com.pelverel.lagubaliunited;

final class Audio296368LookupListener implements LookupCallbacks.LookupListener {
	Audio296368LookupListener(Audio296368 activity, AudioItem currentlyPlayingTrack) {
		this.activity = activity;
		this.currentlyPlayingTrack = currentlyPlayingTrack;
	}

	final Audio296368 activity;
	final AudioItem currentlyPlayingTrack;

	@Override
	public final void onLookupResult(TrackInfo2 result) {
		activity.showTrackInfo(currentlyPlayingTrack, result);
	}

	@Override
	public final void onLookupError(String html, int errorCode) {
		switch (errorCode) {
			
			// We have data. Keep the returned HTML.
			case -3:
			case -1:
				activity.lastTrackInfoHtml = html;
				break;
			default:
				break;
		}
		// The error toast is posted for every error code, including those whose HTML was kept.
		activity.runOnUiThread(new Audio296368ToastRunnable(activity));
	}
}
