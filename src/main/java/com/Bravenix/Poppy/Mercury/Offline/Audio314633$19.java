package com.Bravenix.Poppy.Mercury.Offline;

import android.widget.Toast;

final class Audio314633$19
    implements Runnable
{
    final Audio314633 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio314633$19(Audio314633 audio314633)
    {
        audio = audio314633;
    }
}
