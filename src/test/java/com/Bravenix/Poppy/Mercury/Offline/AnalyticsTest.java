/*
 * Works only through the fields and start method of com.flurry.android.a. A page view logged
 * before start must record nothing. After two start calls with LaunchCallback and one page view,
 * exactly an app_launch event and a page_view event must be recorded, both tagged with the package
 * name.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.a;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	private static final String PACKAGE = "com.Bravenix.Poppy.Mercury.Offline";

	@Test
	public void launchThenPageViewAreRecorded()
	{
		// Static fields outlive a single test, so they are reset before the first assertion.
		a.sessionActive = false;
		a.events.clear();
		Analytics.logPageView("audio");
		assertTrue(a.events.isEmpty());

		a.start(new LaunchCallback());
		a.start(new LaunchCallback());
		Analytics.logPageView("audio");

		assertEquals(2, a.events.size());
		assertEquals("app_launch", a.events.get(0).getKey());
		assertEquals(PACKAGE, a.events.get(0).getValue().get("package_name"));
		assertEquals(PACKAGE, a.sessionProperties.get("package_name"));
		Map<String, String> pageView = a.events.get(1).getValue();
		assertEquals("page_view", a.events.get(1).getKey());
		assertEquals(PACKAGE, pageView.get("package_name"));
		assertEquals("audio", pageView.get("activity_type"));
	}
}
