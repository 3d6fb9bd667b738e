package com.pelverel.lagubaliunited;

import android.content.Context;

/**
 * The app name used as the "listening to" text of a share when the track has none.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/** The string resource id of the app name. */
	public static int getSourceId(Context context) {
		return R.string.app_name;
	}

	/** The text of a string resource id from getSourceId. */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
