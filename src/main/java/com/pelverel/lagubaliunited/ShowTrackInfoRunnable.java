package com.pelverel.lagubaliunited;

/**
 * A Runnable that shows the play dialog for an audio item without track info.
 **/
final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio296341 audio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio296341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoReadyListener with no track info, except that resetPlayer runs
		// before the track fields are set.
		audio.removeDialog(3);
		audio.stopPlayback();
		audio.resetPlayer();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackImageUrl = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		
		audio.updateTrackInfo();
		audio.playRequested = true;
		audio.showDialog(2);
	}
}
