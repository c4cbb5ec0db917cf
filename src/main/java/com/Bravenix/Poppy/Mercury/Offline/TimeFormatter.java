/*
 * Integer division drops the remainder: 125500 ms is 125 s, shown as 2:05, and 3725000 ms shows as
 * 62:05.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import java.util.Locale;

final class TimeFormatter
{
	/**
	 * Formats a time in ms as "m:ss"; minutes are not wrapped into hours.
	 */
	static String format(int ms)
	{
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
