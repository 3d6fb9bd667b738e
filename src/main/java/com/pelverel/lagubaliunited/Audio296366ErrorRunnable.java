/*
 * Removes dialog 3 and shows a long toast that track info could not be got. The track-info fields
 * are left unchanged.
 */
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
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
