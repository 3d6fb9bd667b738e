package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes and the colours the music controls take from the toolbar theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id a theme attribute points to, or 0 when it is unset or not a reference. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with a theme (or theme overlay) resource applied on top of its own theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of a theme attribute (the default colour for a colour list), 0 when unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** android:textColorPrimary of the context's theme. */
	public static int getPrimaryTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour dimmed by the theme's android:disabledAlpha. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
	}
}
