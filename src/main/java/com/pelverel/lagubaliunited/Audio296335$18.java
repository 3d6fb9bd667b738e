package com.pelverel.lagubaliunited;

final class Audio296335$18 implements Runnable { 

    final Audio296335 owner;
	final AudioItem item;

    Audio296335$18(Audio296335 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio296335.access$5100(owner);
		Audio296335.access$5300(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
		Audio296335.access$4900(owner);
		// The flag is set before showDialog(2), as in the lookup path.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
