/*
 * Run on the UI thread by Audio296369TrackInfoTaskListener after a lookup error. It removes dialog
 * 3, then shows a long toast about the failure.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296369ErrorRunnable implements Runnable {
    final Audio296369 owner;

    Audio296369ErrorRunnable(Audio296369 audio296369) {
        this.owner = audio296369;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
