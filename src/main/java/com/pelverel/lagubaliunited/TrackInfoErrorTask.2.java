/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track information could
 * not be obtained, using audio as the context.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio296360 audio;

	TrackInfoErrorTask(Audio296360 p) {
		audio = p;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
