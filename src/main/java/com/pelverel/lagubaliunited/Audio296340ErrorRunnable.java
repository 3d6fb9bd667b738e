/*
 * Closes dialog 3 on Audio296340 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296340ErrorRunnable implements Runnable {
	final Audio296340 outer;
	
	
	Audio296340ErrorRunnable(Audio296340 audio) {
		super();
		outer = audio;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
