package com.Bravenix.Poppy.Mercury.Offline;

/**
 * A singleton class.
 */
public final class StateSingleton
{
	/**
	 * Holder class of the singleton instance.
	 */
	static final class StateHolder
	{
		/** The singleton instance. */
		public static final StateSingleton INSTANCE = new StateSingleton();
	}

	/**
	 * Private, so the single INSTANCE is built once, on first StateHolder access.
	 */
	private StateSingleton() { /* singleton */ }
}
