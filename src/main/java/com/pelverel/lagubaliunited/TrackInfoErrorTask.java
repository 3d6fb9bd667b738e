/*
 * Removes the parent's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(final Audio296339 parent) {
		mParent = parent;
	}
	
	@Override
	public final void run() {
		mParent.removeDialog(3);
		Toast.makeText(mParent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio296339 mParent;
}
