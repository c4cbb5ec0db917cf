/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final AndromoActivity audio;

  TrackInfoErrorRunnable(final AndromoActivity audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
