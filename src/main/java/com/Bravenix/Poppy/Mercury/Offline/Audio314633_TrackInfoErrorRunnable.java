/*
 * Runnable for one Audio314633 screen that ends a failed lookup: it closes dialog 3 and shows a
 * long toast.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

final class Audio314633_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio314633 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio314633_TrackInfoErrorRunnable(Audio314633 owner)
    {
        audio = owner;
    }
}
