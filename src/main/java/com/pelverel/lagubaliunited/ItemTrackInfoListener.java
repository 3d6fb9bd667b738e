/*
 * Track-info callback bound to one AudioItem. It dismisses dialog 3, resets art info and copies
 * the item's name and URL plus the three info strings into the activity, using empty strings when
 * trackInfo is null. It then starts playback, marks info ready, applies colours and shows dialog
 * 2.
 */
package com.pelverel.lagubaliunited;

final class ItemTrackInfoListener implements TrackInfoListener {

    final Audio296361 audio;
    final AudioItem item;

    ItemTrackInfoListener(Audio296361 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

	audio.removeDialog(3);

	audio.clearArtInfo();
	audio.itemName = item.name;

	if (trackInfo != null) {

	    audio.infoPrimary = trackInfo.primary;
	    audio.infoSecondary = trackInfo.secondary;
	    audio.infoTertiary = trackInfo.tertiary;

	} else {

	    audio.infoPrimary = "";
	    audio.infoSecondary = "";
	    audio.infoTertiary = "";

	}

	audio.extraInfo = "";

	audio.itemUrl = item.url;

	audio.playMedia();

	audio.trackInfoReady = true;

	audio.applyLastFmColours();

	audio.showDialog(2);

    }

}
