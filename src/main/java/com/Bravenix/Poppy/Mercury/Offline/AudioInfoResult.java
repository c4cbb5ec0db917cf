/*
 * Holds an immutable song title plus station counters that a task fills in directly through
 * package-private fields.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * What a track-info task found: a live stream's station status (SHOUTcast) and song title, or, from
 * a tag task, the track's tag title alone. empty() means nothing was found; callers compare it by
 * identity.
 */
final class AudioInfoResult {
	/**
	 * Shared instance behind empty(), so an identity check against it means "nothing found".
	 */
	private static final AudioInfoResult EMPTY = new AudioInfoResult("");

	private final String songTitle;
	/** Non-zero when the station's source is connected. */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;

	AudioInfoResult(String songTitle) {
		// new AudioInfoResult(null) has the same title as empty() but is a different object, so an
		// identity check counts it as found.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static AudioInfoResult empty() {
		return EMPTY;
	}

	/** Never null; "" when there is none. */
	String getSongTitle() {
		return songTitle;
	}
}
