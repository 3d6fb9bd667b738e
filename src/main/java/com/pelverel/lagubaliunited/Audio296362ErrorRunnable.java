/*
 * Closes dialog 3 on the Audio296362 screen and shows a long toast saying that track info could
 * not be fetched.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296362ErrorRunnable implements Runnable {

	Audio296362ErrorRunnable(final Audio296362 audio) {
		this.outer = audio;
	}
	
    final Audio296362 outer;

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
