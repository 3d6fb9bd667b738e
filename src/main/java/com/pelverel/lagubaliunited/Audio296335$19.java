package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296335$19 implements Runnable { 

    final Audio296335 owner;

    Audio296335$19(Audio296335 owner) { this.owner = owner; }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
