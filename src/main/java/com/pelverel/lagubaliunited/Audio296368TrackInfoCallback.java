package com.pelverel.lagubaliunited;

final class Audio296368TrackInfoCallback implements TrackInfoListener {
	final Audio296368 activity;
	final AudioItem currentTrack;

	/**
	 * The track is captured when the callback is built, so the dialog describes that track even if
	 * playback has moved on.
	 */
	Audio296368TrackInfoCallback(Audio296368 activity, AudioItem currentTrack) {
		this.activity = activity;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove the download dialog.
		activity.removeDialog(3);

		// Refresh the track info views.
		activity.hideRefreshAction();

		// Set the track title.
		activity.trackInfoTitle = currentTrack.title;

		// Set the TrackInfo values.
		if (trackInfo != null) {
			// A null trackInfo blanks these fields, so values from an earlier track are not shown.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Clear the Shoutcast.
		activity.trackInfoShoutcast = "";
		
		// Set the description info.
		activity.trackInfoDescription = currentTrack.description;
		
		// Reset the track info views.
		activity.setupRecyclerAdapter();

		// Set the flag and update the indicator.
		activity.showingTrackInfo = true;
		activity.updateSeekBar();

		// Show the track info dialog.
		activity.showDialog(2);
	}
}
