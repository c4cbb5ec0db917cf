/*
 * IntentService that, on its worker thread, deserializes a HashMap of CacheItem keyed by URI from
 * the named private file. It broadcasts the map inside an AudioCacheMap, and every result intent
 * carries both the file name and a map.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the FILENAME file in app storage and broadcasts it with LOADED, or
 * ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME");
		Intent result = new Intent("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.LOADED");
		// CATEGORY_DEFAULT is added so receivers whose filters list the default category match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.FILENAME", fileName);
		AudioCacheMap map = new AudioCacheMap();
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				// Only the items map is read; the new map starts with no listener.
				map.items = (HashMap<String, CacheItem>)in.readObject();
			} finally {
				// Closing in finally frees the file even when readObject throws.
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved yet: the empty map is loaded.
		} catch (Exception e) {
			// Any other failure turns the action into ERROR, but a map is still attached, holding
			// whatever was assigned before the failure.
			result.setAction("com.Bravenix.Poppy.Mercury.Offline.AudioCacheLoader.broadcast.ERROR");
		}
		result.putExtra("com.Bravenix.Poppy.Mercury.Offline.extra.AUDIO_CACHE", map);
		sendBroadcast(result);
	}
}
