/*
 * Runnable that removes Audio296331's dialog 3 and shows a long toast about failed track info.
 * Audio296331TrackInfoTaskListener posts it to the UI thread on lookup errors.
 */
package com.pelverel.lagubaliunited;

import android.widget.Toast;

final class Audio296331ErrorRunnable implements Runnable {
            private final Audio296331 owner;
            
            Audio296331ErrorRunnable(Audio296331 owner) {
                  super();
                  this.owner = owner;
            }
            
            public void run() {
                  owner.removeDialog(3);
                  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }	
}
