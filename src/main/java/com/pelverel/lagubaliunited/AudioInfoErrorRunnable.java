/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {

	final Audio296364 owner;
	
	AudioInfoErrorRunnable(Audio296364 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
