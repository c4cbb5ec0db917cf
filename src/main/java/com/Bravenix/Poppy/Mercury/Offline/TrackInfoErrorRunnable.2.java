package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	   final Audio314638 activity;

	   TrackInfoErrorRunnable(Audio314638 activity) {
	      this.activity = activity;
	   }

	   @Override
	   public final void run() {
	      this.activity.removeDialog(3);
	      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   }
	}
