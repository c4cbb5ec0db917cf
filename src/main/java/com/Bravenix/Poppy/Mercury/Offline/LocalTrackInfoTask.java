/*
 * Reads a track's tags in the background with MediaMetadataRetriever and passes the result on
 * through the TrackInfoTask base.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track file given by path or URI (file:, http:, https:).
 */
class LocalTrackInfoTask extends TrackInfoTask<String> {
	LocalTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source that the retriever cannot open yields null instead of an exception.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
