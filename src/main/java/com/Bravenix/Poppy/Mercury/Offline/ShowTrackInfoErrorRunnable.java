/*
 * Removes dialog 3 from the given Audio314642, then shows a long toast saying that track info
 * could not be obtained.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio314642 audio;
    
    ShowTrackInfoErrorRunnable(Audio314642 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
