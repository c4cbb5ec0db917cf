package com.Bravenix.Poppy.Mercury.Offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures the application-wide Glide image loader to decode images as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes with alpha at four bytes per pixel, twice the memory of a 16-bit format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
