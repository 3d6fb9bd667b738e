package com.pelverel.lagubaliunited;

/**
 * Styleable attributes of the app's own views.
 */
public final class ViewResources {

	public static final class styleable {
		/** 0 adjust flags, 1 height ratio, 2 parent id, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
