/*
 * Runs after a failed track lookup: removes dialog 3 on the owner, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296336ErrorRunnable implements Runnable {
	final Audio296336 owner;
	
	Audio296336ErrorRunnable(Audio296336 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
