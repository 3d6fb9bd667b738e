package com.pelverel.lagubaliunited;

/**
 * Stand-in for the push and deep-link component (a push service, not rebuilt): a singleton that
 * receives nothing.
 */
public class PushComponent {

	public static class Holder {
		public static final PushComponent INSTANCE = new PushComponent();
	}
}
