/*
 * Abstract contract for an ad policy: a priority, an on/off switch, and checks per view and per
 * container. Only canShowInGroup is public; the protected members are still callable from this
 * package.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Decides whether an ad may be shown.
 */
public abstract class AdPolicy
{
	protected abstract int getPriority();

	protected abstract boolean isEnabled();

	protected abstract boolean canShowOn(Activity activity, View adView);

	public abstract boolean canShowInGroup(Activity activity, ViewGroup adContainer, int freq);
}
