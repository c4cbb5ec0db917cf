package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void manifestModuleDecodesArgb8888() throws Exception
	{
		assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.configure(RuntimeEnvironment.getApplication()).decodeFormat);
	}
}
