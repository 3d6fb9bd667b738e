/*
 * Posted on the UI thread by Audio296335TrackInfoTaskListener after a lookup error: it removes
 * dialog 3, then shows a long toast.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296335ErrorRunnable implements Runnable { 

    final Audio296335 owner;

    Audio296335ErrorRunnable(Audio296335 owner) { this.owner = owner; }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
