/*
 * A local HttpServer serves 20000 zero bytes in two halves, and a receiver collects every cache
 * broadcast. Each test sends actions to a directly created AudioCacheService, runs the service it
 * starts, and polls the main looper until the expected broadcast arrives. The slow path holds back
 * its second half until release opens, which lets a test act while a download is in progress.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// AudioCacheService bound and started as Android does; each service it starts is run the same way.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.Bravenix.Poppy.Mercury.Offline.";
	/**
	 * New arrays are zero-filled, so the payload is 20000 zero bytes; only its length and contents
	 * are compared.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/a.wav", exchange -> respond(exchange, "audio/wav", false));
		server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.wav", exchange -> respond(exchange, "audio/wav", true));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent's categories must all appear in the filter, so broadcasts that add
		// CATEGORY_DEFAULT match only because it is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		bindService();
	}

	@After
	public void tearDown() {
		// Opening the latch frees a slow handler that is still waiting, so its thread is not left
		// blocked for up to 10 s after the test.
		release.countDown();
		server.stop(0);
	}

	private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
		acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes HttpServer use chunked encoding, so the slow client cannot know the
		// total size; the fast responses announce 20000 bytes.
		exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
		OutputStream out = exchange.getResponseBody();
		// The first 10000 bytes are flushed before the wait, so the client sees progress while the
		// second half is held back.
		out.write(AUDIO, 0, AUDIO.length / 2);
		out.flush();
		try {
			if (slow) {
				release.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
		out.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void bindService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		ServiceBinder<?> binder = (ServiceBinder<?>)controller.get().onBind(new Intent(app, AudioCacheService.class));
		// onBind returns a ServiceBinder, whose reference yields the instance the tests call
		// directly.
		acs = (AudioCacheService)binder.serviceRef.get();
	}

	private void start(String action, String uri) {
		// Every action goes through startCommand with start id 1 and the uri as FROM_URI; null is
		// passed for actions that need no uri.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
	}

	// Runs the service that the code under test started last.
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		// Fails unless the next queued start is for type, then builds that service with the intent
		// and starts it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	// Lets the main looper run until the cache service broadcasts action (with status, if given).
	private Intent await(String action, String status) throws InterruptedException {
		// At least 1000 passes of 10 ms, over ten seconds in all. Every broadcast received so far
		// is searched on each pass, so one that arrived earlier still matches.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
						&& (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS")))) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void downloadEndsInTheCacheFolderThenAnswersAlreadyInCache() throws Exception {
		String uri = url("/a.wav");
		start("DOWNLOAD", uri);
		runStarted(FileDownloader.class);
		File file = new File(await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio/*", acceptHeader);
		assertEquals(acs.getCacheFolder(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getState(uri));

		// A second DOWNLOAD of the same uri answers from the cache with the same path and starts
		// no downloader.
		start("DOWNLOAD", uri);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE", null).getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedMimeTypeEndsInError() throws Exception {
		// The server sends text/html, so the download must end in ERROR and leave no file at the
		// entry's path.
		String uri = url("/page.html");
		start("DOWNLOAD", uri);
		runStarted(FileDownloader.class);
		await("ERROR", null);
		assertEquals(CacheItem.CacheState.ERROR, acs.getState(uri));
		assertFalse(new File(acs.getPath(uri)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.wav");
		start("DOWNLOAD", uri);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		await("DOWNLOADING", null);
		// cancelDownload queues a start intent, which is delivered to the same downloader instance
		// as start id 2.
		acs.cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Only then is the held second half released, so the cancel lands while the transfer is
		// still open.
		release.countDown();
		await("STATUS_CHANGE", "CANCELLED");
		assertFalse(new File(acs.getPath(uri)).exists());
		assertFalse(acs.isCached(uri));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = url("/a.wav");
		// The entry is built by hand, with a path, the file at it and the finished flag, without
		// any download.
		acs.setPath(uri, "a.wav");
		File file = new File(acs.getPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		acs.setFinished(uri, true);
		start("DELETE", uri);
		assertEquals(file.getPath(), await("DELETED", null).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(acs.isCached(uri));
	}

	@Test
	public void savedCacheLoadsBackIntoANewService() throws Exception {
		String uri = url("/a.wav");
		acs.setPath(uri, "a.wav");
		acs.setFinished(uri, true);
		acs.setState(uri, CacheItem.CacheState.READY);
		String path = acs.getPath(uri);
		start("SAVE_CACHE", null);
		runStarted(AudioCacheSaver.class);
		await("SAVED", null);
		// A fresh instance knows nothing of the uri until LOAD_CACHE runs the loader, so only the
		// saved data can restore it.
		controller.destroy();

		bindService();
		assertFalse(acs.contains(uri));
		start("LOAD_CACHE", null);
		runStarted(AudioCacheLoader.class);
		await("LOADED", null);
		// After loading, the entry's cached flag, READY state and full path must match what was
		// saved.
		assertTrue(acs.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, acs.getState(uri));
		assertEquals(path, acs.getPath(uri));
	}
}
