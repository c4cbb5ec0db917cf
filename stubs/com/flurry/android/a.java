package com.flurry.android;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (FlurryAgent, obfuscated as a): a() = isSessionActive(),
 * a(String, Map) = logEvent, b() = onPageView(), a(String, String) = addSessionProperty.
 * It keeps the session, events, page views and session properties in memory and sends nothing.
 */
public final class a
{
	public static boolean sessionActive;
	public static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();
	public static final Map<String, String> sessionProperties = new HashMap<>();
	public static int pageViews;

	/**
	 * Starts the session once and tells the listener (FlurryAgentListener.onSessionStarted).
	 * Later calls while the session is active do nothing.
	 */
	public static void start(b listener)
	{
		if (!sessionActive)
		{
			sessionActive = true;
			listener.a();
		}
	}

	public static boolean a()
	{
		return sessionActive;
	}

	public static void a(String event, Map<String, String> params)
	{
		events.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(event, new HashMap<>(params)));
	}

	public static void b()
	{
		pageViews++;
	}

	public static void a(String name, String value)
	{
		sessionProperties.put(name, value);
	}
}
