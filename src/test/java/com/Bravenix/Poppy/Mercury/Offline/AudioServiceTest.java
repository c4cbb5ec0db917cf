/*
 * Drives the host's player through its start command and completion callback on the three-row
 * Audio314633 playlist. It checks what the end of a track does under each repeat mode, and what
 * happens when a track's file cannot be opened. Each play is an intent that carries the row index.
 * The main looper is then idled so that queued work is done before the asserts.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's own rules: the end of a track under the repeat modes, and a track that can't be played. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AppHost host;
	private Playlist playlist;

	@Before
	public void setUp() {
		host = new AppHost();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.id = "Audio314633/playlist_795048_697570_314633";
		// The id is set on the expander before build, so the built playlist carries it.
		playlist = expander.fromResources(host.app, R.array.Audio314633_track_files, R.array.Audio314633_track_titles,
				R.array.Audio314633_track_descriptions, R.array.Audio314633_track_types).build();
		// The same playlist object is kept so the test can read the current index after the player
		// moves it.
		host.player.setPlaylist(playlist);
	}

	private void play(int index) {
		// Delivered as a started service receives it: the play action with the TRACK_INDEX extra,
		// and start id 1.
		host.player.onStartCommand(new Intent(host.player.getPlayAction()).putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		play(2);
		assertTrue(host.player.isPlaying());
		assertEquals("Sunset Tone", host.player.getNowPlayingText());
		// With the repeat mode as the playlist was built, the end of row 2, the last of three
		// rows, leaves the player stopped. The argument is null, so the completion path runs with
		// no media player passed in.
		host.player.onCompletion(null);
		assertTrue(host.player.isStopped());

		play(2);
		host.player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.player.onCompletion(null);
		// Idled so that any work the completion queued has run before the player's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.player.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());

		host.player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last row, 2, back to row 0.
		host.player.onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.player.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInError() {
		// Points row 1 at a file the assets don't hold, so the start fails.
		playlist.getItem(1).uri = "missing.wav";
		play(1);
		assertTrue(host.player.isStopped());
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Only the last broadcast is checked; it must be ERROR with a message that names the file.
		Intent error = sent.get(sent.size() - 1);
		assertEquals("com.Bravenix.Poppy.Mercury.Offline.broadcast.ERROR", error.getAction());
		assertTrue(error.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.ERROR_MESSAGE").contains("missing.wav"));
	}
}
