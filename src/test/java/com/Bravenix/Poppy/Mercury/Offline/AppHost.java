/*
 * A test creates one AppHost, builds screens against it and calls run after each launch. Every
 * service the screen started has then been handled before the test reads the screen.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests: the one AudioService instance that screens bind, the
 * services that the app starts (each gets its intent as Android would hand it on), and the main
 * looper. Robolectric's MediaPlayer decodes any source as a one-minute track, as a device would.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	private final Map<String, Service> services = new HashMap<>();

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class.getName(), player);
		// Binding to AudioService anywhere in the app returns this player's binder, so all screens
		// share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	/** Hands every started service its intent and runs the main looper until nothing is left. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void run() {
		// Each pass idles the main looper first, so work posted by the previous service runs
		// before the next start is read. The 50 passes bound a chain of services that keeps
		// starting more.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				Class cls = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					// An IntentService is built anew for each intent and handles it synchronously
					// on this thread.
					Robolectric.buildIntentService(cls, intent).create().handleIntent();
				} else {
					// Other services are kept in the map, so a second start reaches the same
					// instance and its state, with i as the start id.
					Service service = services.get(cls.getName());
					if (service == null) {
						service = (Service) Robolectric.buildService(cls).create().get();
						services.put(cls.getName(), service);
					}
					service.onStartCommand(intent, 0, i);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("the app keeps starting services");
	}
}
