/*
 * A plain holder for one audio file's cache entry, whose public fields start as NONE, not
 * finished, empty names and zero progress.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import java.io.Serializable;

/**
 * One cache entry: the download state, whether the file is complete, where it is stored and a
 * progress value.
 */
public class CacheItem implements Serializable {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean finished;
	public String path = "";
	public String storedName = "";
	public int progress;

	/**
	 * A fresh entry with those defaults.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
