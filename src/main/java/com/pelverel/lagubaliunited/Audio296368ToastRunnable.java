package com.pelverel.lagubaliunited;

import android.widget.Toast;

/**
 * This is the failure path. It clears the same dialog as the other track-info callbacks but shows
 * no track info.
 */
final class Audio296368ToastRunnable implements Runnable {
	Audio296368ToastRunnable(Audio296368 activity) {
		this.activity = activity;
	}

	final Audio296368 activity;

	@Override
	public final void run() {
		
		// Remove any existing "working" dialog.
		activity.removeDialog(3);
		
		// Show an error toast.
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
