/*
 * Works Audio314633 and Audio314642 through the shared host. It sets tracks as ringtone,
 * notification or alarm sound through context menu groups 1 to 3 and compares the MediaStore copy
 * byte for byte with the asset. It checks the refusals for a stream, a file that is gone,
 * unmounted storage and a denied permission. It follows the write-settings screen through the
 * storage permission request, shares a remote URI, and checks the expanded list, its refresh and
 * its reload after a restart. External storage is mounted before each test.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static com.Bravenix.Poppy.Mercury.Offline.ScreenJobsTest.contextItem;
import static com.Bravenix.Poppy.Mercury.Offline.ScreenJobsTest.list;
import static com.Bravenix.Poppy.Mercury.Offline.ScreenJobsTest.rowTitle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as sound on Audio314633, the expandable list of Audio314642, and sharing a remote track. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndPlaylistJobsTest {
	private static final String FOLDER = "Audio314633/playlist_795048_697570_314633/";
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		host.run();
		return controller;
	}

	private static AudioItem item(Activity activity, int row) {
		// The adapter is cast to PlaylistAdapter to reach the AudioItem behind a row, which the
		// tests then edit in place.
		return (AudioItem) ((PlaylistAdapter) list(activity).getAdapter()).getItem(row);
	}

	private static byte[] bytes(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns no more bytes. The stream is closed by
			// the try.
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** Asserts that the default sound of the type is the MediaStore copy of the row's asset. */
	private void assertSoundIs(Activity activity, int type, String file) throws IOException {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertNotNull("type " + type, sound);
		// The asset path is FOLDER plus the file name, for example …/track2.wav.
		assertArrayEquals(bytes(activity.getAssets().open(FOLDER + file)), bytes(activity.getContentResolver().openInputStream(sound)));
	}

	@Test
	public void eachGroupSetsItsSoundType() throws IOException {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = launch(Audio314633.class).get();
		// Rows 0, 1 and 2 with groups 1, 2 and 3 must give the ringtone track1, the notification
		// track2 and the alarm track3.
		contextItem(activity, 0, 1);
		host.run();
		contextItem(activity, 1, 2);
		host.run();
		contextItem(activity, 2, 3);
		host.run();
		assertSoundIs(activity, RingtoneManager.TYPE_RINGTONE, "track1.wav");
		assertSoundIs(activity, RingtoneManager.TYPE_NOTIFICATION, "track2.wav");
		assertSoundIs(activity, RingtoneManager.TYPE_ALARM, "track3.wav");
	}

	@Test
	public void refusalsSetNothing() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = launch(Audio314633.class).get();
		// Row 0 is marked as a stream, so group 2 refuses with unable_to_set_live_stream naming
		// the notification sound.
		item(activity, 0).type = AudioItem.TrackType.STREAM;
		contextItem(activity, 0, 2);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		item(activity, 2).uri = "/gone/track3.wav";
		contextItem(activity, 2, 3);
		host.run();
		// A path that leads nowhere adds no audio row to MediaStore.
		assertEquals(0, activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the alarm job refuses with unable_to_set_no_external_storage.
		contextItem(activity, 1, 3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(activity, 1, 1);
		host.run();
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		// With the permission denied, the screen asks for it, and the reply reports a denial.
		activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		host.run();

		// After every refusal, none of the three default sounds is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	/** The switch of the write-settings screen: Settings.System.canWrite follows this app op. */
	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void writeSettingsThenStoragePermissionThenSound() throws IOException {
		Activity activity = launch(Audio314633.class).get();
		// MODE_ERRORED means writing settings is not allowed, so the job first shows a dialog.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextItem(activity, 1, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent settings = started.intent;
		// The positive button starts ACTION_MANAGE_WRITE_SETTINGS for result, with request code 50
		// and a package: URI for this app.
		assertEquals(50, started.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());

		// Nothing is set while the settings screen is open.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once the op is allowed and the result comes back OK, the screen requests storage
		// permission. Granting it completes the job with track2.
		activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertSoundIs(activity, RingtoneManager.TYPE_NOTIFICATION, "track2.wav");
	}

	@Test
	public void sharesARemoteTrackWithItsUri() {
		Activity activity = launch(Audio314633.class).get();
		item(activity, 0).uri = "http://127.0.0.1/tone.mp3";
		contextItem(activity, 0, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		// A remote track's URI is added to the share text after a space.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://127.0.0.1/tone.mp3"));
	}

	/**
	 * The four titles, in order, that Audio314642 shows after its list is expanded.
	 */
	private static final String[] EXPANDED = {"First Light", "Open Road", "Evening Bells", "Night Train"};

	private static void assertExpandedList(Activity activity) {
		assertEquals(EXPANDED.length, list(activity).getAdapter().getItemCount());
		for (int row = 0; row < EXPANDED.length; row++) {
			assertEquals(EXPANDED[row], rowTitle(activity, row));
		}
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Activity plain = launch(Audio314633.class).get();
		// A screen whose list is not expandable has no refresh item.
		assertNull(shadowOf(plain).getOptionsMenu().findItem(R.id.refresh));

		Activity activity = launch(Audio314642.class).get();
		assertExpandedList(activity);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		AudioItem before = item(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh item shows an action view while the refresh runs, and the view is cleared
		// after host.run.
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio314642_PlaylistManager.readStatus(activity));
		// After a refresh the status is SAVED, and row 0 is a new AudioItem object that still
		// carries the same titles.
		assertNotSame(before, item(activity, 0));
		assertExpandedList(activity);
	}

	@Test
	public void restartLoadsTheSavedList() {
		ActivityController<Audio314642> controller = launch(Audio314642.class);
		Activity activity = controller.get();
		controller.pause().stop();
		host.run();
		// Stopping the screen leaves the status at SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio314642_PlaylistManager.readStatus(activity));
		controller.restart().resume();
		Intent load = shadowOf(host.app).getNextStartedService();
		assertTrue(load.getAction().endsWith(".action.LOAD"));
		// On restart the screen starts a LOAD intent. The test handles it on a new manager, after
		// which the status is FRESH.
		Robolectric.buildIntentService(Audio314642_PlaylistManager.class, load).create().handleIntent();
		assertEquals(PlaylistStatus.FRESH, Audio314642_PlaylistManager.readStatus(activity));
		host.run();
		// After host.run the screen shows the same four rows again.
		assertExpandedList(activity);
	}
}
