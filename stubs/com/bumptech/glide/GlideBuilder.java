package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's GlideBuilder: only the decode format that modules set.
 */
public final class GlideBuilder
{
	public DecodeFormat decodeFormat = DecodeFormat.DEFAULT;
}
