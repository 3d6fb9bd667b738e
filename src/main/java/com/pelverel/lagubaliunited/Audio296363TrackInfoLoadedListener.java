/*
 * Handles a track-info result for one AudioItem: title and description come from the item, artist,
 * album and year from the TrackInfo, or empty strings when it is null, and the shoutcast field is
 * cleared. It then closes dialog 3, refreshes the list, marks track info as showing and opens
 * dialog 2, the same sequence Audio296363DefaultTrackInfoRunnable runs without lookup data.
 */
package com.pelverel.lagubaliunited;

final class Audio296363TrackInfoLoadedListener implements TrackInfoListener {
    final Audio296363 audio;
    final AudioItem item;

    Audio296363TrackInfoLoadedListener(Audio296363 page, AudioItem audioitem) {
        audio = page;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(2);
    }
}
