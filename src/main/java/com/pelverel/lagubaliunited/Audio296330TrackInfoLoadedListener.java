/*
 * TrackInfoListener that fills Audio296330's track-info fields for one AudioItem and then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * callback's TrackInfo, or become empty strings when it is null.
 */
package com.pelverel.lagubaliunited;

final class Audio296330TrackInfoLoadedListener implements TrackInfoListener {
            private final Audio296330 owner;
            private final AudioItem item;

            Audio296330TrackInfoLoadedListener(Audio296330 owner, AudioItem item) {
                  super();
                  this.owner = owner;
                  this.item = item;
            }
            
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                  owner.removeDialog(3);
                  
                  // stop refresh indicator
                  owner.stopRefreshAnimation();
                  
                  // update dialog data and show it   
                  owner.trackInfoTitle = item.title;
                  // A null trackInfo leaves the same field values as
                  // Audio296330DefaultTrackInfoRunnable. The difference is that updateSeekBar runs
                  // after the fields are set rather than before.
                  if(trackInfo != null) {
                        owner.trackInfoArtist = trackInfo.artist;
                        owner.trackInfoAlbum = trackInfo.album;
                        owner.trackInfoYear = trackInfo.year;
                  } else {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                  }
                  owner.trackInfoShoutcast = "";
                  owner.trackInfoDescription = item.description;
                  
                  owner.setupRecyclerView();
                  owner.showingTrackInfo = true;
                  owner.updateSeekBar();
                  owner.showDialog(2);
            }   
      }
