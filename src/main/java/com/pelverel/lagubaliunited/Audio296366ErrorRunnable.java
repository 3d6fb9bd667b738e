package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296366ErrorRunnable
implements Runnable {
    final Audio296366 owner;

    Audio296366ErrorRunnable(Audio296366 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG, so the message uses the long duration.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
