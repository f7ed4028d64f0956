package com.drarivel.bestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads attributes and colours from a context's theme. */
public final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/** The resource id that the theme attribute points at, or 0 when it is not set. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set, attribute references are followed to the final value; a literal
		// value gives resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the theme (an overlay such as the toolbar theme) applied on top of its own. */
	public static Context getThemeContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getAccentColor(Context context) {
		// Gives 0, a fully transparent colour, when the theme has no colorAccent.
		return getColor(context, android.R.attr.colorAccent, 0);
	}

	/** The theme's secondary text colour, for controls that are shown switched off. */
	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of the theme attribute, or 0 when the theme does not set it. */
	public static int getColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// A one-attribute array, so the colour is read at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			// TypedArrays are pooled and must be recycled, even when getColor throws.
			a.recycle();
		}
	}
}
