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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
