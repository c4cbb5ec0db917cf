/*
 * Hides a screen's content ad slot whenever the shared policy refuses it. refresh and
 * onInterstitialEvent are empty hooks that callers may invoke at any time.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Puts the content ad in a screen's ad layout when the ad policy allows one. The app ships
 * DisabledAdPolicy, which refuses every ad, so no ad is ever loaded.
 */
final class AdLoader
{
	/**
	 * One static policy serves every screen, so all calls get the same answers.
	 */
	private static final AdPolicy policy = new DisabledAdPolicy();

	/**
	 * A refused layout is collapsed and left empty.
	 */
	static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		// isEnabled is checked first, so canShowInGroup is never asked while the policy is
		// disabled; the group frequency asked for is always 0.
		if (!policy.isEnabled() || !policy.canShowInGroup(activity, adLayout, 0))
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to refresh: no ad was loaded.
	 */
	static void refresh()
	{
	}

	/**
	 * An interstitial shown or done would let the content ad reload; with no ad loaded there is
	 * nothing to do.
	 */
	static void onInterstitialEvent()
	{
	}
}
