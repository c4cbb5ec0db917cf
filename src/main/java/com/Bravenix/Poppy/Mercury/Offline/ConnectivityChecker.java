/*
 * Answers whether the device is online and over which kind of network, using the
 * ConnectivityManager of AudioApplication.context.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the application context.
 */
final class ConnectivityChecker {
	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager)AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as none, so all three checks
		// answer false while it is still connecting.
		return info != null && info.isConnected() ? info : null;
	}

	static boolean isConnected() {
		return activeNetwork() != null;
	}

	static boolean isMobileNetwork() {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	static boolean isOnWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
