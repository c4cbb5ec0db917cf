package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

/**
 * Runnable that displays track info errors.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio314639 owner;

    TrackInfoErrorRunnable(final Audio314639 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed first so that it doesn't stay on screen behind the long toast.
        owner.removeDialog(3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
