package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296366ErrorRunnable
implements Runnable {
    final Audio296366 this$0;

    Audio296366ErrorRunnable(Audio296366 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG, so the message uses the long duration.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
