package com.pelverel.lagubaliunited;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop().
 */
public class BlinkController {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable target;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			target.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkController(Runnable target) {
		this.target = target;
	}

	/** Starts blinking; does nothing when already running. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
