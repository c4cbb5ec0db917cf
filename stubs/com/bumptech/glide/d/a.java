package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's GlideModule (com.bumptech.glide.module.GlideModule, obfuscated as d.a):
 * a(GlideBuilder) = applyOptions. The manifest names a module by meta-data with the value "GlideModule".
 */
public interface a
{
	void a(GlideBuilder builder);
}
