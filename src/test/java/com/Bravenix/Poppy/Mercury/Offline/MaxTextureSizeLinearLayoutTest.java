/*
 * Draws a MaxTextureSizeLinearLayout once on a canvas that reports hardware acceleration and fixed
 * bitmap limits. It then checks that the limits reached the static TextureLimits fields and that
 * the layout set itself not to draw.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest
{
	@Test
	public void firstHardwareDrawRecordsTheLimits()
	{
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		// Only these three methods are overridden. Width 4096 and height 2048 differ, so swapped
		// values would fail the asserts.
		Canvas hardware = new Canvas()
		{
			@Override
			public boolean isHardwareAccelerated()
			{
				return true;
			}

			@Override
			public int getMaximumBitmapWidth()
			{
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight()
			{
				return 2048;
			}
		};

		layout.draw(hardware);

		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// After the first hardware draw the layout marks itself as one that will not draw.
		assertTrue(layout.willNotDraw());
	}
}
