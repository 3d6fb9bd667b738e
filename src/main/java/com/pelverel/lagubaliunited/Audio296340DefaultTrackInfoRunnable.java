/*
 * Closes dialog 3 on Audio296340 and fills its track info dialog with only the item's own title
 * and description, then shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296340DefaultTrackInfoRunnable implements Runnable {
	final Audio296340 outer;
	final AudioItem item;
	
	
	Audio296340DefaultTrackInfoRunnable(Audio296340 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateTitle();
		outer.trackInfoTitle = item.title;
		// Empty strings, not null, blank out any artist, album, year and Shoutcast tags left from
		// an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTags();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
