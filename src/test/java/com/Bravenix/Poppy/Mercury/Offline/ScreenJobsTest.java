/*
 * Runs the same jobs on every screen activity. Each activity is launched by class name within this
 * package and sets up a shared AppHost. The tests tap rows, press buttons, pick menu items and
 * drag the seek bar, then check the player, the views, shared preferences, toasts and started
 * intents. The static helpers list, rowTitle and contextItem lay out the RecyclerView at a fixed
 * 480 by 800 so that row holders exist; SoundAndPlaylistJobsTest reuses them. host.run is called
 * after each action and before asserting.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs every screen does, run through each screen as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The name pattern {0} shows each screen's name in the results.
		return Arrays.asList(new Object[][] {
				{"Audio314633"},
				{"Audio314637"},
				{"Audio314638"},
				{"Audio314639"},
				{"Audio314642"},
				{"Audio314636"},
				{"Audio314634"},
		});
	}

	private final String screen;
	private AppHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		host = new AppHost();
		// The class name is the package plus the screen, for example …Offline.Audio314633. setup
		// takes the activity through to resumed.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
		controller = Robolectric.buildActivity(cls).setup();
		activity = controller.get();
		host.run();
	}

	static RecyclerView list(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView creates row holders only during layout. Without this measure and layout,
		// findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String rowTitle(Activity activity, int row) {
		// A row's title is read from its android.R.id.text1 view.
		return ((TextView) list(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.text1)).getText().toString();
	}

	private void tapRow(int row) {
		list(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String[] array(String name) {
		Context c = activity;
		// Resources are found by the name screen plus suffix, for example
		// Audio314633_track_titles.
		return c.getResources().getStringArray(c.getResources().getIdentifier(screen + name, "array", c.getPackageName()));
	}

	/** Selects a context menu item of the row, built by the screen as a long press builds it. */
	static void contextItem(Activity activity, int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row's own view fills the menu, as a long press would.
		list(activity).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Selects the first item of the group. The tests use groups 1, 2 and 3 for ringtone,
			// notification and alarm sound, and group 4 for share.
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		// Fails when the row's menu has no item in the group.
		throw new AssertionError("no context item in group " + group);
	}

	@Test
	public void showsThePlaylist() {
		String[] titles = array("_track_titles");
		// When the types include a playlist entry the list is expanded, so the row count is
		// compared only for other screens.
		if (!Arrays.asList(array("_track_types")).contains("playlist")) {
			assertEquals(titles.length, list(activity).getAdapter().getItemCount());
		}
		assertEquals(titles[0], rowTitle(activity, 0));
		// The title must come from the string resource screen + "_activity_title".
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
				activity.getTitle().toString());
	}

	@Test
	public void tappingARowPlaysIt() {
		tapRow(1);
		assertTrue(host.player.isPlaying());
		assertEquals(1, host.player.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
		// The total-time label reads "1:00" for row 1 on every screen.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void controlsDriveThePlayer() {
		tapRow(0);
		click(R.id.pause);
		assertTrue(host.player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.player.isPlaying());
		click(R.id.next);
		assertEquals(1, host.player.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, host.player.getPlaylist().getCurrentIndex());
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(host.player.isStopped());
	}

	@Test
	public void pausedTimeStopsBlinkingWhenTheScreenCloses() {
		tapRow(0);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// Tears the screen down while the time is paused. Advancing the main looper by 500 ms
		// afterwards must not change the time view's visibility, which shows no blink callback is
		// left running.
		controller.pause().stop().destroy();
		int visibility = time.getVisibility();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(visibility, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatIndicators() {
		String second = rowTitle(activity, 1);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffle toggles the PLAYLIST_MODE preference between SHUFFLE and SEQUENTIAL and shows a
		// toast.
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		tapRow(1);
		assertEquals(second, rowTitle(activity, 1));
		// Under shuffle, tapping row 1 still plays row 1's title, and the row itself stays in
		// place.
		assertEquals(second, host.player.getPlaylist().getCurrentItem().title);
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		tapRow(0);
		click(R.id.next);
		// With shuffle off, next from row 0 reaches row 1's title.
		assertEquals(second, host.player.getPlaylist().getCurrentItem().title);

		// Each press of the repeat indicator moves through ONE_TRACK, ALL_TRACKS and OFF, with a
		// toast for each.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
	}

	private android.content.SharedPreferences prefs() {
		// Every screen uses this preferences file.
		return activity.getSharedPreferences("com.Bravenix.Poppy.Mercury.Offline.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void seekBarSeeks() {
		tapRow(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// Calls the listener in the order a drag produces: start, a change made by the user, stop.
		// The player must end at 30000 ms.
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(30000);
		listener.onProgressChanged(seekBar, 30000, true);
		listener.onStopTrackingTouch(seekBar);
		host.run();
		assertEquals(30000, host.player.getPosition());
	}

	@Test
	public void sharesATrackFromTheContextMenu() {
		contextItem(activity, 0, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		// A share may be wrapped in a chooser; the inner SEND intent is unwrapped.
		if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
			send = send.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text starts with listening_to formatted with row 0's title.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, array("_track_titles")[0])));
	}

	@Test
	public void setsATrackAsTheAlarmSound() {
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grants the storage permission and mounts external storage so that setting the alarm
		// sound can go ahead.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		contextItem(activity, 0, 3);
		host.run();
		android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_ALARM);
		// The default alarm sound must be a MediaStore row whose TITLE is row 0's title and whose
		// IS_ALARM is 1.
		assertTrue(String.valueOf(sound), sound != null && sound.toString().startsWith("content://media/"));
		android.database.Cursor cursor = activity.getContentResolver().query(sound, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(array("_track_titles")[0], cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.TITLE)));
		assertEquals(1, cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM)));
	}

	@Test
	public void optionsMenu() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Both submenus start with off checked.
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Nothing has played yet, so going to the current track shows no_current_track.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tapRow(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
			send = send.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(activity.getString(R.string.listening_to, host.player.getNowPlayingText()), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void survivesRecreation() {
		tapRow(1);
		controller.recreate();
		// recreate builds a new activity instance, so it is read again. The new instance must show
		// the running track with pause visible.
		activity = controller.get();
		host.run();
		assertEquals(array("_track_titles")[0], rowTitle(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
		assertFalse(host.player.isStopped());
	}
}
