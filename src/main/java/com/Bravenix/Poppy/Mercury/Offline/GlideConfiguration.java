/*
 * A Glide module that asks Glide to prefer ARGB_8888 when decoding images and adds no components
 * of its own.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures the application-wide Glide image loader to decode images as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no model loaders or decoders are registered here.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
