/*
 * Shows dialog 2 for an item that has no looked-up tags. The owner's title and description come
 * from the item, and the other track-info fields are set to empty strings.
 */
package com.pelverel.lagubaliunited;

final class Audio296365DefaultTrackInfoRunnable
    implements Runnable
{

    final Audio296365 owner;
    final AudioItem item;

    Audio296365DefaultTrackInfoRunnable(Audio296365 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.updateSeekBar();
        // The values are set after resetTrackInfoState, so the reset cannot clear them.
        owner.trackInfoTitle = item.title;
        // These are empty strings rather than null, so an earlier item's values do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
