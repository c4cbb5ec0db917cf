/*
 * Each constructor sets exactly one of the two listeners and leaves the other null, and
 * onPostExecute relies on that to choose the listener and the cast. A subclass must therefore
 * return a TrackInfo or null for a TrackInfoListener, and an AudioInfoResult or null for a
 * ProgressListener.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. doInBackground returns an AudioInfoResult (station info, for a
 * ProgressListener) or a TrackInfo (tags, null when unreadable, for a TrackInfoListener);
 * onPostExecute hands it to the listener on the main thread, empty() when the station could not be
 * read. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
	final TrackInfoFromUrlTask.ProgressListener progressListener;
	final TrackInfoListener trackInfoListener;

	TrackInfoTask(TrackInfoFromUrlTask.ProgressListener listener) {
		progressListener = listener;
		trackInfoListener = null;
	}

	TrackInfoTask(TrackInfoListener listener) {
		progressListener = null;
		trackInfoListener = listener;
	}

	/** Reads the tags of the retriever's data source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo((TrackInfo) result);
		} else {
			// A null result from the worker is replaced by AudioInfoResult.empty(), so onResult
			// never receives null.
			progressListener.onResult(result != null ? (AudioInfoResult) result : AudioInfoResult.empty());
		}
	}
}
