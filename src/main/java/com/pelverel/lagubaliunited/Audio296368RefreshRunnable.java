package com.pelverel.lagubaliunited;

final class Audio296368RefreshRunnable implements Runnable {
	Audio296368RefreshRunnable(Audio296368 activity, AudioItem currentlyPlayingTrack) {
		this.activity = activity;
		this.currentlyPlayingTrack = currentlyPlayingTrack;
	}

	final Audio296368 activity;
	final AudioItem currentlyPlayingTrack;

	@Override
	public final void run() {
		
		// Remove any previous progress dialog.
		activity.removeDialog(3);
		
		// Refresh the track info views and update the indicator.
		activity.hideRefreshAction();
		activity.updateSeekBar();
		
		// Set the static track info.
		activity.trackInfoTitle = currentlyPlayingTrack.title;
		// Only the track's own title and description are shown. The other fields are blanked so
		// that nothing from a previous lookup remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = currentlyPlayingTrack.description;
		activity.setupRecyclerAdapter();

		// Set the flag.
		activity.showingTrackInfo = true;
		
		// Show it.
		activity.showDialog(2);
	}
}
