/*
 * Dismisses dialog 3 on the given Audio296361 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296361ErrorRunnable implements Runnable {

    final Audio296361 audio;

    Audio296361ErrorRunnable(Audio296361 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
