/*
 * Removes dialog 3, then shows a long toast that track info could not be got. No track-info field
 * changes.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296363ErrorRunnable implements Runnable {
    final Audio296363 audio;

    Audio296363ErrorRunnable(Audio296363 page) {
        audio = page;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
