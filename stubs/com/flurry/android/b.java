package com.flurry.android;

/**
 * Stand-in for FlurryAgentListener (obfuscated as b): a() = onSessionStarted().
 */
public interface b
{
	void a();
}
