/*
 * The weak reference lets the service be collected while a client still holds the binder, and
 * get() then returns null.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service returns from onBind. Callers reach the service through serviceRef.get().
 */
class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
