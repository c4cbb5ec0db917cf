/*
 * Builds a real activity under Robolectric and hands AdLoader.loadContentAd an empty layout. The
 * call must leave the layout childless and GONE, which, unlike INVISIBLE, takes no space.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest
{
	@Test
	public void contentAdLayoutGetsNoAd()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout contentAdLayout = new LinearLayout(activity);

		AdLoader.loadContentAd(activity, contentAdLayout);

		assertEquals(0, contentAdLayout.getChildCount());
		assertEquals(View.GONE, contentAdLayout.getVisibility());
	}
}
