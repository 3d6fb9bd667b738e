/*
 * Handles lookup callbacks for one item: a result goes to the parent's showTrackInfo, and an error
 * posts a TrackInfoErrorTask to the UI thread.
 */
package com.pelverel.lagubaliunited;

final class TrackLookupListener implements LookupCallbacks.LookupListener {
	TrackLookupListener(final Audio296339 parent, final AudioItem item) {
		mParent = parent;
		mItem = item;
	}
	
	@Override
	public final void onLookupResult(final TrackInfo2 result) {
		mParent.showTrackInfo(mItem, result);
	}
	
	@Override
	public final void onLookupError(final String message, final int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; every error code still shows the
		// toast.
		switch (code) {
		case -3:
		case -1:
			mParent.lastBadHtml = message;
		}
		mParent.runOnUiThread(new TrackInfoErrorTask(mParent));
	}
	
	private final Audio296339 mParent;
	private final AudioItem mItem;
}
