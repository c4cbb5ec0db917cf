/*
 * Application subclass that stores itself in a static field during onCreate, which runs before the
 * process's activities and services are created.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that are called without one
 * (ConnectivityChecker, AudioCacheMap's cache folder).
 */
public class AudioApplication extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
