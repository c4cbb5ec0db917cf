package com.bumptech.glide.load;

/**
 * Stand-in for Glide's DecodeFormat: the bitmap format images are decoded in.
 */
public enum DecodeFormat
{
	PREFER_ARGB_8888,
	PREFER_RGB_565;

	public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
