/*
 * Calls a caller-given Runnable on the main thread over and over while a cycle runs; start() arms
 * it, stop() ends it, and the first tick comes one interval after start(), not at once.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL ms between start() and stop().
 */
final class BlinkHandler
{
	private static final int BLINK_INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// Re-posting after each tick keeps the cycle going until removeCallbacks drops the
			// pending post.
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	};

	BlinkHandler(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starting again restarts the cycle rather than adding a second one.
	 */
	void start()
	{
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, BLINK_INTERVAL);
	}

	void stop()
	{
		handler.removeCallbacks(repeater);
	}
}
