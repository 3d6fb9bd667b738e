/*
 * Runnable that swaps dialog 3 for dialog 2 on audio, showing the item's own title and description
 * with artist, album, genre and comment left blank, since no lookup data is used.
 */
package com.pelverel.lagubaliunited;

final class ShowTrackInfoTask implements Runnable {
	final Audio296360 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio296360 p, AudioItem item) {
		audio = p;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio296360.access$5100(audio);
		Audio296360.access$5300(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio296360.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
