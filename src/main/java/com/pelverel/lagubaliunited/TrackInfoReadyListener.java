package com.pelverel.lagubaliunited;

/**
 * Receives the track info for an audio item and shows the play dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	
	private final Audio296341 audio;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio296341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Set the TrackInfo instance received as a result of the lookup for display.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Closes dialog 3 before showing dialog 2, then fills the track fields from the item and
		// the lookup result.
		audio.removeDialog(3);
		audio.stopPlayback();
		audio.trackTitle = item.title;
		
		// Without track info, the fields are cleared so that details of the previous track are not
		// shown.
		if(null != ti) {
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackImageUrl = ti.imageUrl;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackImageUrl = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		
		audio.updateTrackInfo();
		// Here playRequested is set before resetPlayer; ShowTrackInfoRunnable resets the player
		// first.
		audio.playRequested = true;
		audio.resetPlayer();
		audio.showDialog(2);
	}
}
