/*
 * LookupListener that passes a successful TrackInfo2 result to Audio296331.showTrackInfo for its
 * item. On any error, it posts Audio296331ErrorRunnable to the UI thread.
 */
package com.pelverel.lagubaliunited;

final class Audio296331TrackInfoTaskListener implements LookupCallbacks.LookupListener {
      private final Audio296331 owner;
      private final AudioItem item;
      
      Audio296331TrackInfoTaskListener(Audio296331 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
      }
        
      @Override
      public void onLookupResult(TrackInfo2 trackInfo) {
            owner.showTrackInfo(item, trackInfo); 
      }
        
      @Override
      public void onLookupError(String html, int errorCode) {
		// Only codes -3 and -1 store the returned html in lastBadHtml. Other codes leave the
		// previous value in place.
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
		owner.runOnUiThread(new Audio296331ErrorRunnable(owner));
        }   
  }
