package com.pelverel.lagubaliunited;

/**
 * The app's component singleton, created on first use of {@link Holder#INSTANCE}.
 */
public class AppComponent {

	public static class Holder {
		public static final AppComponent INSTANCE = new AppComponent();
	}
}
