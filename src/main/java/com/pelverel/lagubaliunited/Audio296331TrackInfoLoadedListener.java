/*
 * TrackInfoListener that fills Audio296331's track-info fields for one AudioItem and then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * callback's TrackInfo, or become empty strings when it is null.
 */
package com.pelverel.lagubaliunited;

final class Audio296331TrackInfoLoadedListener implements TrackInfoListener {
            private final Audio296331 owner;
            private final AudioItem item;

            Audio296331TrackInfoLoadedListener(Audio296331 owner, AudioItem item) {
                  super();
                  this.owner = owner;
                  this.item = item;
            }
            
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                  owner.removeDialog(3);
                  
                  // hide refresh indicator
                  owner.hideRefreshIndicator();
                  
                  // update dialog data and show it   
                  owner.trackInfoTitle = item.title;
                  // A null trackInfo leaves the same field values as
                  // Audio296331DefaultTrackInfoRunnable. The difference is that updateSeekBar runs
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
                  
                  owner.refreshAdapter();
                  owner.showingTrackInfo = true;
                  owner.updateSeekBar();
                  owner.showDialog(2);
            }   
      }
