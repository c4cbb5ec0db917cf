/*
 * Each lookup obtains a one-entry TypedArray for the attribute from the context's theme, reads
 * index 0 with a default and recycles the array. A missing attribute therefore yields 0 or the
 * caller's fallback. getThemedContext builds the context that the text-color helpers read from.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads single attributes from a context's theme.
 */
final class ThemeAttributes
{
	static int getColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/**
	 * The resource id the attribute refers to, or 0 if the theme does not set it.
	 */
	static int getResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int id = values.getResourceId(0, 0);
		values.recycle();
		return id;
	}

	/**
	 * The context's theme with the style themeRes laid over it.
	 */
	static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryTextColor(Context themed)
	{
		// A theme without textColorPrimary gives 0, which as a color is fully transparent.
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context themed, int fallback)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
