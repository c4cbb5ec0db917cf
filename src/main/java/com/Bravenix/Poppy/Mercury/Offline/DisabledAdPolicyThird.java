/*
 * AdPolicy with no active behavior: it gives priority 0 and answers false to being enabled and to
 * showing an ad, for any activity, view, container or frequency value.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdPolicyThird extends AdPolicy
{
    @Override
    protected final int getPriority()
    {
        return 0;
    }

    @Override
    protected final boolean isEnabled()
    {
    	return false;
    }

    @Override
    protected final boolean canShowOn(final Activity activity, final View adView)
    {
    	return false;
    }
    
    @Override
    public final boolean canShowInGroup(final Activity activity, final ViewGroup adContainer, final int freq)
    {
    	return false;
    }
}
