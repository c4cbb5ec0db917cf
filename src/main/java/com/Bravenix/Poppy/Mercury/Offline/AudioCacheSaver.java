/*
 * IntentService that serializes the items of the AudioCacheMap extra into a private file named by
 * FILENAME, which AudioCacheLoader reads back. It broadcasts SAVED or ERROR with the file name
 * attached.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in app storage and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE");
		Intent result = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
		try {
			// MODE_PRIVATE replaces any earlier contents and keeps the file to this app.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				out.writeObject(map.items);
			} finally {
				// Closing in finally releases the file even when writeObject throws.
				out.close();
			}
		} catch (IOException e) {
			// Only an IOException turns the result into ERROR; the file name is still included.
			result.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
