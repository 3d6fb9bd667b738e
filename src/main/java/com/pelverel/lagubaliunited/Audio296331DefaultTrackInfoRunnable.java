/*
 * Runnable that fills Audio296331's track-info fields from the AudioItem alone. It uses the item's
 * title and description and blanks artist, album, year and the Shoutcast field. It then removes
 * dialog 3, hides the refresh indicator and shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296331DefaultTrackInfoRunnable implements Runnable {
      private final Audio296331 owner;
      private final AudioItem item;
      
      Audio296331DefaultTrackInfoRunnable(Audio296331 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
      }
        
      public void run() {
            owner.removeDialog(3);
            
            // hide refresh indicator
            owner.hideRefreshIndicator();
            
            owner.updateSeekBar();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            
            // Runs only after every trackInfo field has been assigned. showDialog(2) comes last.
            owner.refreshAdapter();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
      }   
  }
