package com.pelverel.lagubaliunited;

final class Audio296362$16 implements HtmlTrackInfoTask.Listener {

    Audio296362$16(final Audio296362 audio, final AudioItem item) {
    	this.outer = audio;
    	this.item = item;
    }
	
    final Audio296362 outer;
    final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 service) {
		outer.handleHtmlTrackInfo(item, service);
	}

    @Override
    public final void onError(final String error, final int which) {
        // Only codes -3 and -1 record the error text. All other codes are ignored.
        switch (which) {
        case -3:
        	// fall-through...
        case -1:
            outer.lastErrorHtml = error;
        break;
        }
    }
}
