package com.pelverel.lagubaliunited;

final class Audio296335$17 implements TrackInfoListener {

    final Audio296335 owner;
	final AudioItem item;

    Audio296335$17(Audio296335 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio296335.access$5100(owner);
        owner.infoTitle = item.title;
        if (info != null) {
	        owner.infoArtist = info.artist;
	        owner.infoAlbum = info.album;
	        owner.infoGenre = info.genre;
        } else {
	        owner.infoArtist = "";
	        owner.infoAlbum = "";
	        owner.infoGenre = "";        	
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
		Audio296335.access$4900(owner);
		// The fields and the flag are set before showDialog(2) so the dialog is built from them.
		owner.showingTrackInfo = true;
		Audio296335.access$5300(owner);
		owner.showDialog(2);
	}
}
