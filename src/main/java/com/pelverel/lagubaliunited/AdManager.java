package com.pelverel.lagubaliunited;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt): it shows no ads, so the ad layouts stay empty.
 */
public class AdManager {

	/** Starts the ad service once per process. */
	public static void init() {
	}

	/** Loads a banner into the screen's ad layout, which may be null. */
	public static void loadBanner(Context context, LinearLayout adLayout) {
	}

	/** Called when a screen comes back to the front. */
	public static void refresh() {
	}

	/** Ends an interstitial flow. */
	public static void finishAdFlow() {
	}
}
