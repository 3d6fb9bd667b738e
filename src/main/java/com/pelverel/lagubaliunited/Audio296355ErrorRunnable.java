/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296355ErrorRunnable implements Runnable {
	
	final Audio296355 owner;
	
	/*
	 * ctor
	 */
	Audio296355ErrorRunnable(Audio296355 xowner) {
		owner = xowner;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
