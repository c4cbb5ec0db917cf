/*
 * Runs the track-info context action (group 6) on every screen from ScreenJobsTest.screens and
 * checks the progress dialog, the fetch and the info dialog that follows. launch starts a local
 * status-page server, queues AsyncTask work in tasks instead of running it, and builds the screen.
 * trackInfo picks the action, drains tasks with runTasks and returns the showing info dialog. hits
 * counts requests to /7.html, so tests can tell whether a station page was fetched again. Tag
 * tests feed Robolectric's metadata retriever shadow, and stream tests point row 0 at the server.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info job (context group 6) of each screen: progress dialog 3, a fetch, then dialog 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest {
	/**
	 * The {0} pattern names each run after its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return ScreenJobsTest.screens();
	}

	/** Screens that remember a failed station page and skip its refetch. */
	private static final List<String> BAD_MEMORY = Arrays.asList("Audio314633", "Audio314642");
	/**
	 * The stream test expects the title and station lines joined with this separator.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private final String screen;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AppHost host;
	private HttpServer server;
	/**
	 * page and hits are shared with the server's handler thread, which writes hits while the test
	 * thread reads it.
	 */
	private volatile String page;
	private volatile int hits;
	/**
	 * AsyncTask runnables held by the executor override; none of them runs until runTasks.
	 */
	private final List<Runnable> tasks = new ArrayList<>();

	public TrackInfoJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits++;
			byte[] body = page.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		host = new AppHost();
		// The screen is loaded by simple name from this test's package, and the unchecked cast
		// needs it to be an Activity.
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen)).setup();
		activity = controller.get();
		host.run();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private AudioItem row0() {
		return (AudioItem) ((PlaylistAdapter) ScreenJobsTest.list(activity).getAdapter()).getItem(0);
	}

	private AudioItem station() {
		AudioItem item = row0();
		// Mutates the item the adapter returns, turning row 0 into a stream whose status page this
		// server serves.
		item.type = AudioItem.TrackType.STREAM;
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		return item;
	}

	private void runTasks() {
		// Runs queued tasks first in, first out, and the loop rechecks for emptiness, so tasks
		// queued by a running task are drained too.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		host.run();
	}

	/** Dialog 2 if it is showing, else null. */
	private static Dialog infoDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and title_text is what marks it as dialog 2.
		return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
	}

	/** Asks for the track info of row 0 and waits for dialog 2. */
	private Dialog trackInfo() {
		// Item 6 of row 0; its fetch stays queued in tasks until runTasks.
		ScreenJobsTest.contextItem(activity, 0, 6);
		host.run();
		runTasks();
		Dialog d = infoDialog();
		assertNotNull("no track info dialog", d);
		return d;
	}

	/** The text of a section, "" when the section is hidden. */
	private static String shown(Dialog d, int id) {
		TextView view = (TextView) d.findViewById(id);
		// Hidden sections read as "", so a test can assert that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** A tagged asset, then a tagged local file by file: URI and by plain path. */
	@Test
	public void assetTrackShowsItsTags() {
		// Robolectric keys retriever data by a source string, so mapping every file descriptor to
		// "asset" lets asset reads find the tags added under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AudioItem item = row0();
		for (String source : new String[] {"asset", "file:///sdcard/Music/tone.mp3", "/sdcard/Music/tone.mp3"}) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
			// The first pass keeps row 0's own uri, and later passes point it at the file URI and
			// then at the plain path.
			if (!source.equals("asset")) {
				item.uri = source;
			}
			Dialog d = trackInfo();
			// Either the item's title or the tag title is accepted.
			assertTrue(Arrays.asList(item.title, "Tag Title").contains(shown(d, R.id.title_text)));
			assertEquals("The Band|Tones|2020", shown(d, R.id.artist_text) + "|" + shown(d, R.id.album_text) + "|" + shown(d, R.id.year_text));
			assertEquals("", shown(d, R.id.shoutcast_text));
			assertEquals(item.description, shown(d, R.id.description_text));
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Closing the dialog and running host lets the next pass start from no showing dialog.
			host.run();
		}
	}

	/** Rotation while an asset's tags load, before an expanded playlist is loaded again. */
	@Test
	public void rotationWhileTheTagsLoadShowsTheInfo() {
		ScreenJobsTest.contextItem(activity, 0, 6);
		host.run();
		// The activity is recreated after the task is queued but before it runs, so the result
		// must reach the new activity.
		controller.recreate();
		activity = controller.get();
		// Robolectric keeps no managed dialogs across recreate: restore dialog 3 as Android does.
		activity.showDialog(3);
		runTasks();
		assertEquals(row0().title, shown(infoDialog(), R.id.title_text));
	}

	@Test
	public void liveStreamShowsItsStation() {
		page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
		AudioItem item = station();
		Dialog d = trackInfo();
		// Item title, a blank line, then the song title.
		assertEquals(item.title + SEP + SEP + "Artist - Song", shown(d, R.id.title_text));
		// Online status, then current 12 with unique 9, peak 40, max 100 and bitrate 128, each on
		// its own line.
		assertEquals(activity.getString(R.string.metadata_status_online) + SEP + activity.getString(R.string.metadata_current_listeners, 12, 9)
				+ SEP + activity.getString(R.string.metadata_peak_listeners, 40) + SEP + activity.getString(R.string.metadata_max_listeners, 100)
				+ SEP + activity.getString(R.string.metadata_bitrate, 128), shown(d, R.id.shoutcast_text));
		// One request per info view.
		assertEquals(1, hits);
	}

	@Test
	public void unreadableStationShowsTheItemAlone() {
		page = "<html><body>no status here</body></html>";
		AudioItem item = station();
		// Two views: screens in BAD_MEMORY skip the second fetch, so hits is 1 there and 2
		// elsewhere.
		for (int i = 0; i < 2; i++) {
			Dialog d = trackInfo();
			assertEquals(item.title, shown(d, R.id.title_text));
			assertEquals("", shown(d, R.id.shoutcast_text));
			assertEquals(item.description, shown(d, R.id.description_text));
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.run();
		}
		assertEquals(BAD_MEMORY.contains(screen) ? 1 : 2, hits);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() {
		ScreenJobsTest.contextItem(activity, 0, 6);
		host.run();
		// Before any task runs, the progress dialog is showing and exactly one fetch is queued.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals(1, tasks.size());
		progress.cancel();
		host.run();
		// Cancelling before the queued fetch runs leaves no info dialog once the queue is drained.
		runTasks();
		assertFalse(progress.isShowing());
		assertNull(infoDialog());
	}
}
