/*
 * Fills the page's track-info fields from the AudioItem alone, with title and description from the
 * item and artist, album, year and shoutcast cleared, then closes dialog 3, refreshes the list,
 * marks track info as showing and opens dialog 2; as a Runnable it can be posted to the page's
 * thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296363DefaultTrackInfoRunnable implements Runnable {
    final Audio296363 audio;
    final AudioItem item;

    Audio296363DefaultTrackInfoRunnable(Audio296363 page, AudioItem audioitem) {
        audio = page;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.updateSeekBar();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
