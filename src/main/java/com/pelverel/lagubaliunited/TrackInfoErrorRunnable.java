package com.pelverel.lagubaliunited;

import android.widget.Toast;

/**
 * A Runnable that shows an error message when the track info could not be found.
 **/
final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio296341 audio;
	
	TrackInfoErrorRunnable(Audio296341 audio) {
		this.audio = audio;
	}

	/**
	 * Close the search dialog and show the error message.
	 */
	@Override
	public final void run() {
		// Toast.makeText needs a thread with a Looper, normally the UI thread this is posted to.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
