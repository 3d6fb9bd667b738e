package com.pelverel.lagubaliunited;

import com.flurry.android.FlurryAgentListener;

/**
 * Flurry's session listener; the app needs nothing when a session starts.
 */
class FlurrySessionListener implements FlurryAgentListener {

	@Override
	public void onSessionStarted() {
	}
}
