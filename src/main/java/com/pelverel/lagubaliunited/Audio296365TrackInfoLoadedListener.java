/*
 * Takes the tags read for one item and shows them in dialog 2 on the owner. The item supplies the
 * title and description, and the TrackInfo supplies artist, album and year.
 */
package com.pelverel.lagubaliunited;

final class Audio296365TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio296365 owner;
    final AudioItem item;

    Audio296365TrackInfoLoadedListener(Audio296365 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year emptied so no earlier
        // track's tags remain.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupAdapter();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        // Dialog 3 was removed first, so only dialog 2 is shown.
        owner.showDialog(2);
    }
}
