/*
 * Starts an animation on a view when run, holding the view only through a weak reference so a
 * queued run does not keep it from being collected.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	private final WeakReference<View> viewRef;

	private final Animation animation;

	public AnimationStarter(final View view, final Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run()
	{
		View view = this.viewRef.get();

		if (view != null && this.animation != null) {
			// Views marked GONE are skipped; INVISIBLE ones still animate.
			if (view.getVisibility() != View.GONE) { view.startAnimation(this.animation); }
		}
	}
}
