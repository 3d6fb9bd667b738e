/*
 * Runnable that fills Audio296330's track-info fields from the AudioItem alone. It uses the item's
 * title and description and blanks artist, album, year and the Shoutcast field. It then removes
 * dialog 3, stops the refresh animation and shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296330DefaultTrackInfoRunnable implements Runnable {
      private final Audio296330 owner;
      private final AudioItem item;
      
      Audio296330DefaultTrackInfoRunnable(Audio296330 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
      }
        
      public void run() {
            owner.removeDialog(3);
            
            // stop refresh indicator
            owner.stopRefreshAnimation();
            
            owner.updateSeekBar();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            
            // Runs only after every trackInfo field has been assigned. showDialog(2) comes last.
            owner.setupRecyclerView();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
      }   
  }
