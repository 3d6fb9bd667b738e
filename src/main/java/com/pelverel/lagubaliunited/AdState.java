package com.pelverel.lagubaliunited;

/**
 * When an interstitial's pending action runs: before the ad, right after it is shown, when it
 * completes, or when it completes or is aborted.
 */
public class AdState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_COMPLETE = 2;
	public static final int ON_COMPLETE_OR_ABORT = 3;
}
