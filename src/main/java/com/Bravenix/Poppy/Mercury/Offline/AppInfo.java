/*
 * Reads the application's label resource id and turns a label id into its string.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;

final class AppInfo
{
	/**
	 * The string resource id of the application's label.
	 */
	static int getLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int labelId)
	{
		return context.getString(labelId);
	}
}
