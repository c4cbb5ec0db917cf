/*
 * Checks Playlist on its own: which resource sets count as expandable, how shuffle changes the
 * play order but not the rows, how next and previous behave at the ends under each repeat mode,
 * and how an M3U file served over local HTTP expands into items.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private Playlist playlist42() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.id = "Audio314642/playlist_795048_697570_314642";
		return expander.fromResources(ctx, R.array.Audio314642_track_files, R.array.Audio314642_track_titles,
				R.array.Audio314642_track_descriptions, R.array.Audio314642_track_types).build();
	}

	@Test
	public void onlyScreensWithPlaylistFileAreExpandable() {
		// The Audio314642 arrays are expandable and the Audio314633 arrays are not.
		assertTrue(Playlist.isExpandable(ctx, R.array.Audio314642_track_types, R.array.Audio314642_track_files));
		assertFalse(Playlist.isExpandable(ctx, R.array.Audio314633_track_types, R.array.Audio314633_track_files));
	}

	@Test
	public void shuffleChangesThePlayOrderNotTheRows() {
		Playlist playlist = playlist42();
		Playlist original = playlist42();
		assertTrue(original.hasSameOrder(playlist));
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Starts at row 2 with shuffle and repeat all, so stepping never stops at the last row.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		boolean leftTheRows = false;
		for (int i = 0; i < 10; i++) {
			playlist.shuffle();
			// Shuffling keeps the current row at 2.
			assertEquals(2, playlist.getCurrentIndex());
			Set<Integer> played = new HashSet<>();
			for (int row = 0; row < playlist.size(); row++) {
				// Every row keeps its original track; only the order of play changes.
				assertTrue(playlist.getItem(row).isSameTrack(original.getItem(row)));
				playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
				played.add(playlist.getCurrentIndex());
				// leftTheRows records whether any step differs from sequential order (3 + row) %
				// size. With four rows that order is 3, 0, 1, 2. After size steps every row has
				// played once and play is back at row 2.
				leftTheRows |= playlist.getCurrentIndex() != (3 + row) % playlist.size();
			}
			assertEquals(playlist.size(), played.size());
			assertEquals(2, playlist.getCurrentIndex());
		}
		// Over ten shuffles, at least one order must differ from sequential.
		assertTrue(leftTheRows);
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// Back in sequential mode, a manual next from row 2 goes to row 3.
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void repeatModesAtTheEnds() {
		Playlist playlist = playlist42();
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		// With the repeat mode as built, the end of the last row, 3, stays on row 3.
		assertEquals(3, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// ONE_TRACK replays the row when the track ends, but a manual next still moves on.
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		// ALL_TRACKS wraps both ways: 3 to 0 on track end, and 0 back to 3 on previous.
		assertEquals(3, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		// With OFF, previous from row 0 stays at row 0.
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void expandsRemotePlaylistFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 lets the system pick a free port, which is read back to build the base URL.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
		server.createContext("/radio/list.m3u", exchange -> {
			// Two entries. The first has duration -1 and an absolute "live" URL; the second has
			// duration 30 and a relative song.mp3.
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Live Radio\n" + base + "live\n#EXTINF:30,Song\nsong.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// This constructor takes no Context. The single row of type playlist expands into the
			// file's two entries.
			Playlist playlist = new Playlist.PlaylistExpander("id", "Radio")
					.expand(new String[] {base + "list.m3u"}, new String[] {"Radio"}, new String[] {"Stations"}, new String[] {"playlist"})
					.build();

			assertEquals(2, playlist.size());
			assertEquals("Live Radio", playlist.getItem(0).title);
			assertTrue(playlist.getItem(0).type.isLiveStream());
			// The relative entry is resolved against the list's URL and marked cacheable; the -1
			// entry is typed as a live stream.
			assertEquals(base + "song.mp3", playlist.getUri(1));
			assertTrue(playlist.getItem(1).isCacheable());
		} finally {
			// Stopped in finally so the server is released even when an assert fails.
			server.stop(0);
		}
	}
}
