/*
 * For each of the seven launcher activities in the manifest, the test builds the activity with the
 * launcher intent and lets AppHost run the services it starts. It then prints a summary: == and
 * the title, the numbered track titles, the visible control ids, and the current and total time.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: resolves the manifest's launcher entries, launches each screen and
 * prints what it shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	@SuppressWarnings("unchecked")
	public void everyLauncherEntryStartsItsScreen() throws Exception {
		AppHost host = new AppHost();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
		// The count is fixed, so adding or removing a launcher entry in the manifest fails here
		// first.
		assertEquals(7, entries.size());
		for (ResolveInfo entry : entries) {
			Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(entry.activityInfo.name), intent).setup().get();
			// run hands over the services this screen started and drains the main looper before
			// the adapter is read.
			host.run();
			PlaylistAdapter adapter = (PlaylistAdapter) ScreenJobsTest.list(activity).getAdapter();
			StringBuilder shown = new StringBuilder("== ").append(activity.getTitle());
			for (int i = 0; i < adapter.getItemCount(); i++) {
				shown.append("\n  ").append(i + 1).append(". ").append(((AudioItem) adapter.getItem(i)).title);
			}
			shown.append("\n  controls:");
			for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
				// Only visible controls are listed, each by its resource entry name, such as play
				// or next.
				if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
					shown.append(' ').append(activity.getResources().getResourceEntryName(id));
				}
			}
			shown.append(" | ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
					.append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText());
			System.out.println(shown);
			// Printing comes before the assertion, so the summary of an empty screen is still
			// shown in the output.
			assertTrue(adapter.getItemCount() > 0);
		}
	}
}
