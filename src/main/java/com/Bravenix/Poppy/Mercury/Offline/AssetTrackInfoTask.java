/*
 * Background step of TrackInfoTask for bundled asset tracks: it opens a MediaMetadataRetriever on
 * the descriptor's byte range and hands it to readTags.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track from its descriptor, which the task closes.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length select the track's slice of the packed asset, not the whole file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A failed read returns null instead of throwing.
			return null;
		} finally {
			try {
				// Runs on both paths, so the retriever and descriptor are released even after a
				// failure.
				retriever.release();
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
