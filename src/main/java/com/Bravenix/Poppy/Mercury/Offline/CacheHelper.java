/*
 * Per-URI cache bookkeeping: callers look an entry up by its remote URI, read its state, path and
 * progress, and change them through the setters, while a StatusListener hears of state changes.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * The audio cache as AudioCacheService and its map offer it: one CacheItem per remote URI.
 */
public interface CacheHelper {
	boolean contains(String uri);

	// True once the item's file has been downloaded (CacheItem.finished).
	boolean isCached(String uri);

	// Not getCacheDir: a Service implements this, and Context.getCacheDir() returns a File.
	String getCacheFolder();

	CacheItem.CacheState getState(String uri);

	String getPath(String uri);

	String getStoredName(String uri);

	CacheItem getItem(String uri);

	// A file name for the URI's file in the cache folder.
	String generateFileName(String uri);

	void setListener(StatusListener listener);

	void setProgress(String uri, int progress);

	void setProgressAndState(String uri, int progress, CacheItem.CacheState state);

	void setState(String uri, CacheItem.CacheState state);

	// Stores the file name; getPath then gives it in the cache folder.
	void setPath(String uri, String storedName);

	void setFinished(String uri, boolean finished);

	/**
	 * Set through setListener; it receives the URI and its new state, and the implementing class
	 * decides which setters call it.
	 */
	interface StatusListener {
		void onStateChanged(String uri, CacheItem.CacheState state);
	}
}
