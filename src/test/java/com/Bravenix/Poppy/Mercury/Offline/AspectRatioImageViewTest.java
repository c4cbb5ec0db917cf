/*
 * measure puts a 2:1 drawable into an AspectRatioImageView and measures it with exact 300x200
 * specs. The attributes choose which side the view keeps and what caps it.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/** A 100x50 drawable measured in 300x200. */
	private static int[] measure(AttributeSetBuilder attrs, FrameLayout ancestor)
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		if (ancestor != null)
		{
			ancestor.addView(view);
		}
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	private static AttributeSetBuilder fit(String orientation)
	{
		return Robolectric.buildAttributeSet().addAttribute(R.attr.fitOrientation, orientation);
	}

	@Test
	public void sizesFromDrawableAspectRatio()
	{
		// Width fit keeps 300 and gives 150. Height fit keeps 200 and gives 400, past the 300
		// spec. width|height yields 300x150, which fits both sides.
		assertEquals("[300, 150]", Arrays.toString(measure(fit("width"), null)));
		assertEquals("[400, 200]", Arrays.toString(measure(fit("height"), null)));
		assertEquals("[300, 150]", Arrays.toString(measure(fit("width|height"), null)));
	}

	@Test
	public void ancestorCapsTheSize()
	{
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// The id must be android.R.id.content to match the @android:id/content reference below.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		// relativeTo and the 0.5 ratios cap the view at half of the 400x400 content view, 200x200,
		// and the 2:1 ratio then gives 200x100.
		AttributeSetBuilder attrs = fit("width|height").addAttribute(R.attr.relativeTo, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5");

		assertEquals("[200, 100]", Arrays.toString(measure(attrs, ancestor)));
	}
}
