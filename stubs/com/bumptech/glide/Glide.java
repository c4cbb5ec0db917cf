package com.bumptech.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.d.a;

/**
 * Stand-in for Glide's set-up (Glide.get with its ManifestParser): builds a GlideBuilder and
 * applies to it every module the manifest names by meta-data with the value "GlideModule".
 */
public final class Glide
{
	public static GlideBuilder configure(Context context) throws Exception
	{
		GlideBuilder builder = new GlideBuilder();
		Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		if (metaData != null)
		{
			for (String key : metaData.keySet())
			{
				if ("GlideModule".equals(metaData.get(key)))
				{
					((a) Class.forName(key).newInstance()).a(builder);
				}
			}
		}
		return builder;
	}
}
