/*
 * Takes a track info result and fills the Audio296340 dialog with the item's title and description
 * plus the result's artist, album and year, then shows dialog 2.
 */
package com.pelverel.lagubaliunited;

final class Audio296340TrackInfoLoadedListener implements TrackInfoListener {
	final Audio296340 outer;
	final AudioItem item;
	
	
	Audio296340TrackInfoLoadedListener(Audio296340 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.updateTitle();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three tags left blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTags();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
