/*
 * Runnable for one Audio314636 screen that ends a failed lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info toast for the long duration.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

final class Audio314636_TrackInfoErrorRunnable implements Runnable {
    final Audio314636 owner;

    Audio314636_TrackInfoErrorRunnable(Audio314636 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
