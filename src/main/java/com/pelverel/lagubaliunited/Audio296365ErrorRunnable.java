package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296365ErrorRunnable
    implements Runnable
{

    final Audio296365 this$0;

    Audio296365ErrorRunnable(Audio296365 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
