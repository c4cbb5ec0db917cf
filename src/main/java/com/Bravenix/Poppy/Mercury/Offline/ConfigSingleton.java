package com.Bravenix.Poppy.Mercury.Offline;

/**
 * A singleton class.
 */
public final class ConfigSingleton
{
	/**
	 * Holder class of the singleton instance.
	 */
	static final class ConfigHolder
	{
		/** The singleton instance. */
		public static final ConfigSingleton INSTANCE = new ConfigSingleton();
	}

	/**
	 * Private, so the single INSTANCE is built once, on first ConfigHolder access.
	 */
	private ConfigSingleton() { /* singleton */ }
}
