/*
 * Implemented by TagInfoDialogCallback, which fills and shows the track-info dialog.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Receives the tags a tag task read, on the main thread; null when the file could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
