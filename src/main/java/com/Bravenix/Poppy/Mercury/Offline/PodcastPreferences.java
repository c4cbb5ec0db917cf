/*
 * The context argument is never read, so the mode cannot depend on any stored preference.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;

final class PodcastPreferences
{
	/**
	 * Every track is streamed by the audio service: STREAM is the one mode there is.
	 */
	static PlayerMode getPlayerMode(Context context)
	{
		return PlayerMode.STREAM;
	}
}
