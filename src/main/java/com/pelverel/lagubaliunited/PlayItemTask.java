/*
 * Plays one AudioItem without track info. It dismisses dialog 3, resets art and colours, and sets
 * the item's name and URL with empty info strings. It then starts playback, marks info ready and
 * shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class PlayItemTask implements Runnable {

    final Audio296361 audio;

    final AudioItem item;

    PlayItemTask(Audio296361 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {

	audio.removeDialog(3);

	audio.clearArtInfo();
	audio.applyLastFmColours();
	audio.itemName = item.name;
	audio.infoPrimary = "";
	audio.infoSecondary = "";
	audio.infoTertiary = "";
	audio.extraInfo = "";

	audio.itemUrl = item.url;

	audio.playMedia();

	audio.trackInfoReady = true;

	audio.showDialog(2);

    }

}
