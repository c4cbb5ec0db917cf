/*
 * Runs TrackInfoFromUrlTask against a local HTTP server that serves a status page at /7.html, and
 * records what the task's listener receives. setUp starts the server and makes AsyncTask work run
 * inline. fetch points the task at a /stream URL on the server's port and drains the main looper.
 * Each test sets page before calling fetch. The server answers only /7.html, so the page is
 * reached only if the task asks for that path on the stream's host and port.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Station info from a SHOUTcast /7.html page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoFromUrlTaskTest {
	private HttpServer server;
	private String page;
	/**
	 * Callback arguments in arrival order: the AudioInfoResult for onResult, or a "code:response"
	 * string for onError.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which fetch reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// page is read on each request, so a test must set it before fetch; ISO-8859-1 maps
			// each char to one byte.
			byte[] body = page.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Background work runs on the calling thread, so execute returns with the fetch done and
		// only main-thread callbacks still queued.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void fetch() {
		new TrackInfoFromUrlTask(new TrackInfoFromUrlTask.ProgressListener() {
			@Override
			public void onResult(AudioInfoResult result) {
				calls.add(result);
			}

			@Override
			public void onError(String response, int code) {
				calls.add(code + ":" + response);
			}
		}).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// Delivers the queued main-thread callbacks so calls is filled before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesStationInfo() {
		page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
		fetch();
		AudioInfoResult r = (AudioInfoResult) calls.get(0);
		assertEquals("Artist - Song, Live", r.getSongTitle());
		// The six leading comma fields map in order to currentListeners, online, peakListeners,
		// maxListeners, uniqueListeners and bitrate, while the comma inside the title is kept.
		assertEquals("12 1 40 100 9 128", r.currentListeners + " " + r.online + " " + r.peakListeners + " "
				+ r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate);
	}

	@Test
	public void unreadablePageReportsErrorThenEmpty() {
		page = "<html><body>no status here</body></html>";
		fetch();
		// With no status line, onError comes first with code -3 and the whole page, then onResult
		// with the shared empty result.
		assertEquals("-3:" + page, calls.get(0));
		assertSame(AudioInfoResult.empty(), calls.get(1));
	}
}
