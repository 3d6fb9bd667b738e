/*
 * Listener that, when track info arrives, removes dialog 3, fills the track fields on audio, sets
 * showingTrackInfo and shows dialog 2. Title and description always come from the item and the
 * comment is always cleared; a null info leaves artist, album and genre empty.
 */
package com.pelverel.lagubaliunited;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio296360 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio296360 p, AudioItem item) {
		audio = p;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio296360.access$5100(audio);
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio296360.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio296360.access$5300(audio);
		audio.showDialog(2);
	}
}
