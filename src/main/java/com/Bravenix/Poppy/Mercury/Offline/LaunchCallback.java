package com.Bravenix.Poppy.Mercury.Offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * The launch callback function class.
 */
final class LaunchCallback implements com.flurry.android.b
{
	/**
	 * Constructs a launch callback object.
	 */
	public LaunchCallback()
	{
	}

    /**
     * Called by the analytics agent; records the app launch.
     */
    @Override
    public final void a()
    {
		// Passes package_name to the two-string a.a overload, then sends app_launch with the same
		// pair.
		a.a("package_name", "com.Bravenix.Poppy.Mercury.Offline");

    	Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.Bravenix.Poppy.Mercury.Offline");
		
		a.a("app_launch", params);
    }
}
