package com.Bravenix.Poppy.Mercury.Offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics class which handles analytics events.
 */
public final class Analytics
{
	/**
	 * Logs a page view event.
	 * @param activityType The type of activity to associate with the page view event.
	 */
	public static final void logPageView(String activityType)
	{
		// Nothing is sent unless a.a() returns true; every method here uses the same check.
		if (a.a())
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.Bravenix.Poppy.Mercury.Offline");

			// A null or empty activity type is left out of the map, not sent as a blank value.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}

			a.a("page_view", params);
		}
	}

	/**
	 * Checks if the analytics session is active.
	 * @return Returns true if the session is active. Returns false otherwise.
	 */
	public static final boolean isSessionActive()
	{
		return a.a();
	}
	
	/**
	 * Forwards to the analytics agent while a session is active.
	 */
	public static final void startSession()
	{
		// a.b() runs only when a.a() already returns true.
		if (a.a()) {
			a.b();
		}
	}
	
	/**
	 * Logs a banner ad event.
	 */
	public static final void logBannerAd()
	{
		if (a.a())
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.Bravenix.Poppy.Mercury.Offline");

			a.a("banner_ad", params);
		}
	}
}
