/*
 * Mutable cache index behind CacheHelper. Readers such as getItem, isCached and getState never add
 * entries, while every setter goes through entry() and creates one. It travels in intents as a
 * Parcelable that carries only the items map, and it is saved and loaded by AudioCacheSaver and
 * AudioCacheLoader.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache entries by URI. A setter creates the entry it needs; each setState is reported to the
 * listener. Cached files live in the "audio" folder of the app's cache directory.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {
	/**
	 * A static shared instance, so a setter called on it changes it for every holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * Not parcelled or saved, so a map rebuilt from a parcel or file has no listener.
	 */
	private StatusListener listener;

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			// The new entry is stored under the URI, so the caller's changes stay in the map.
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		// An unknown URI reads through CacheItem.empty(), so it reports that item's value without
		// being added.
		return getItem(uri).finished;
	}

	@Override
	public String getCacheFolder() {
		// Needs AudioApplication.context, which is set once the Application's onCreate has run.
		return new File(AudioApplication.context.getCacheDir(), "audio").getPath();
	}

	@Override
	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getStoredName(String uri) {
		return getItem(uri).storedName;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	// The URI's hash keeps names apart; its last segment keeps the file's extension.
	@Override
	public String generateFileName(String uri) {
		return Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1);
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		entry(uri).progress = progress;
		// Progress is stored silently; the listener hears once, from setState.
		setState(uri, state);
	}

	@Override
	public void setState(String uri, CacheItem.CacheState state) {
		entry(uri).state = state;
		// The state is stored before the listener runs, so it can read the new state back.
		if (listener != null) {
			listener.onStateChanged(uri, state);
		}
	}

	// Takes the stored file's name; the path is that name in the cache folder.
	@Override
	public void setPath(String uri, String storedName) {
		CacheItem item = entry(uri);
		item.storedName = storedName;
		// E.g. the name "1a_x.mp3" gives <cache dir>/audio/1a_x.mp3.
		item.path = new File(getCacheFolder(), storedName).getPath();
	}

	@Override
	public void setFinished(String uri, boolean finished) {
		entry(uri).finished = finished;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only items is written, as a Serializable, so every CacheItem in it must be Serializable.
		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Mirrors writeToParcel; the rebuilt map has no listener.
			map.items = (HashMap<String, CacheItem>)in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
