package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296365ErrorRunnable
    implements Runnable
{

    final Audio296365 owner;

    Audio296365ErrorRunnable(Audio296365 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
