/*
 * Feeds the per-screen playlist managers, which are IntentService subclasses, LOAD, SAVE, EXPAND
 * and CANCEL intents, and reads the broadcasts they send. Each manager holds its current playlist
 * in static state; setUp resets it to null so that one test's playlist never reaches the next. The
 * run helper creates the service, delivers the intents in order, idles the worker looper and then
 * the main looper, and returns and clears the broadcasts. Action names are built from the package
 * prefix plus the two-digit screen suffix.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the package prefix of every action. X is the extra-name prefix, which is shared by all
	 * managers and has no screen suffix.
	 */
	private static final String P = "com.Bravenix.Poppy.Mercury.Offline.";
	private static final String X = P + "PlaylistManager.extra.";
	private static final String ID42 = "Audio314642/playlist_795048_697570_314642";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static current playlists of both managers used below are cleared before each test.
		Audio314633_PlaylistManager.setCurrentPlaylist(null);
		Audio314642_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String nn, String action, String filename) {
		// For example, "33" and "LOAD" give
		// com.Bravenix.Poppy.Mercury.Offline.Audio314633.PlaylistManager.action.LOAD. The FILENAME
		// extra is put even when it is null, as for CANCEL.
		return new Intent(P + "Audio3146" + nn + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", filename);
	}

	/** Starts the manager with the intents as Android does and waits for its worker thread. */
	private List<Intent> run(Class<? extends IntentService> manager, Intent... intents) {
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids run 1, 2, … in delivery order. All intents are handed over before any
			// looper is idled, so the worker sees them in this order.
			controller.get().onStartCommand(intents[i], 0, i + 1);
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The worker is found by its thread name, IntentService[simple class name]. Only that
			// looper is idled, so the manager's queued intents are handled.
			if (looper.getThread().getName().equals("IntentService[" + manager.getSimpleName() + "]")) {
				shadowOf(looper).idle();
			}
		}
		// The main looper is idled afterwards so that anything posted back from the worker has
		// also run.
		shadowOf(Looper.getMainLooper()).idle();
		// Copied before clearing, so each run returns only the broadcasts it caused.
		List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	private static void assertBroadcast(Intent sent, String nn, String name, String status) {
		assertEquals(P + "Audio3146" + nn + ".PlaylistManager.broadcast." + name, sent.getAction());
		// Success broadcasts are expected to carry a null STATUS.
		assertEquals(status, sent.getStringExtra(X + "STATUS"));
	}

	private Playlist playlist33() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio314633_track_files,
				R.array.Audio314633_track_titles, R.array.Audio314633_track_descriptions, R.array.Audio314633_track_types);
		expander.id = "Audio314633/playlist_795048_697570_314633";
		return expander.build();
	}

	@Test
	public void loadFreshFile() throws Exception {
		Playlist saved = playlist33();
		// Saved at row 2 with ALL_TRACKS, so the load must restore position and repeat mode as
		// well as rows.
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(saved).save(app, "a.json");

		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "LOAD", "a.json"));

		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "33", "PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, Audio314633_PlaylistManager.getStatus(app));
		Playlist loaded = Audio314633_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameOrder(saved));
		// "Sunset Tone" is the row 2 title, which proves the current index came back.
		assertEquals("Sunset Tone", loaded.getCurrentItem().title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void loadStaleFile() throws Exception {
		new Playlist.PlaylistLoader(playlist33()).save(app, "a.json");
		// Moves the file's modification time back two days (2 × 86400000 ms). LOAD then answers
		// PLAYLIST_NOT_LOADED with STALE and sets no playlist.
		assertTrue(app.getFileStreamPath("a.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "LOAD", "a.json"));

		assertBroadcast(sent.get(0), "33", "PLAYLIST_NOT_LOADED", "STALE");
		assertNull(Audio314633_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadMissingFile() {
		// A name never written gives PLAYLIST_NOT_LOADED with NOT_FOUND.
		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "LOAD", "none.json"));

		assertBroadcast(sent.get(0), "33", "PLAYLIST_NOT_LOADED", "NOT_FOUND");
	}

	@Test
	public void expandReplacesPlaylistFileAndSaves() throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.id = ID42;
		// Starts from an empty playlist that has only the id. EXPAND replaces it with rows built
		// from the Audio314642 arrays, the set PlaylistTest shows to be expandable.
		Audio314642_PlaylistManager.setCurrentPlaylist(base.build());

		List<Intent> sent = run(Audio314642_PlaylistManager.class, intent("42", "EXPAND", "b.json")
				.putExtra(X + "FILES_RES_ID", R.array.Audio314642_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio314642_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio314642_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio314642_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));

		// Exactly two broadcasts, in order: PLAYLIST_EXPANDED carrying the playlist id, then
		// PLAYLIST_SAVED because SAVE_AFTER_EXPANDING is true.
		assertEquals(2, sent.size());
		assertBroadcast(sent.get(0), "42", "PLAYLIST_EXPANDED", null);
		assertEquals(ID42, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertBroadcast(sent.get(1), "42", "PLAYLIST_SAVED", null);
		Playlist expanded = Audio314642_PlaylistManager.getCurrentPlaylist();
		// The id becomes the expanded playlist's folder.
		assertEquals(ID42, expanded.folder);
		assertEquals(4, expanded.size());
		assertEquals("track4.wav", expanded.getUri(3));
		assertEquals("Evening Bells", expanded.getItem(2).title);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "b.json");
		// A fresh loader reads b.json back in the same order, which shows the save wrote the
		// expanded playlist.
		assertTrue(loader.read(app).hasSameOrder(expanded));
	}

	@Test
	public void saveWritesFile() {
		Audio314633_PlaylistManager.setCurrentPlaylist(playlist33());

		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "SAVE", "c.json"));

		assertBroadcast(sent.get(0), "33", "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, Audio314633_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath("c.json").isFile());
	}

	@Test
	public void saveFailureReportsError() {
		Audio314633_PlaylistManager.setCurrentPlaylist(playlist33());
		// A directory at the file's path makes the write fail, so SAVE reports ERROR with
		// ERROR_SAVING.
		assertTrue(app.getFileStreamPath("dir.json").mkdirs());

		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "SAVE", "dir.json"));

		assertBroadcast(sent.get(0), "33", "ERROR", "ERROR_SAVING");
	}

	@Test
	public void cancelStopsQueuedLoad() throws Exception {
		new Playlist.PlaylistLoader(playlist33()).save(app, "a.json");

		// CANCEL is delivered before the LOAD. The only broadcast is the cancel error, and no
		// playlist is set.
		List<Intent> sent = run(Audio314633_PlaylistManager.class, intent("33", "CANCEL", null), intent("33", "LOAD", "a.json"));

		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "33", "ERROR", "CANCELLED_LOADING");
		assertNull(Audio314633_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void everyManagerExpandsSavesAndLoads() throws Exception {
		// Suffixes of every manager class. Each class is loaded by name and driven through its
		// static methods by reflection.
		String[] screens = {"33", "34", "36", "37", "38", "39", "42"};
		for (String nn : screens) {
			Class<? extends IntentService> manager = Class.forName(P + "Audio3146" + nn + "_PlaylistManager").asSubclass(IntentService.class);
			Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			Method get = manager.getDeclaredMethod("getCurrentPlaylist");
			Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
			base.id = ID42;
			// The static setter is invoked with a null receiver.
			set.invoke(null, base.build());

			List<Intent> sent = run(manager, intent(nn, "EXPAND", nn + ".json")
					.putExtra(X + "FILES_RES_ID", R.array.Audio314642_track_files)
					.putExtra(X + "TITLES_RES_ID", R.array.Audio314642_track_titles)
					.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio314642_track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio314642_track_types)
					.putExtra(X + "SAVE_AFTER_EXPANDING", true));
			assertBroadcast(sent.get(0), nn, "PLAYLIST_EXPANDED", null);
			assertBroadcast(sent.get(1), nn, "PLAYLIST_SAVED", null);

			// Cleared before LOAD, so the size check sees the loaded playlist and not the one
			// EXPAND left behind.
			set.invoke(null, (Playlist) null);
			sent = run(manager, intent(nn, "LOAD", nn + ".json"));
			assertBroadcast(sent.get(0), nn, "PLAYLIST_LOADED", null);
			assertEquals(4, ((Playlist) get.invoke(null)).size());
		}
	}
}
