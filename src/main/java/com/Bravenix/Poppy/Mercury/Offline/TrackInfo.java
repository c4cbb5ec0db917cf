/*
 * Plain mutable holder, filled by TrackInfoTask.readTags and read by TagInfoDialogCallback.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * The tags read from a track file. A tag the file lacks is null.
 */
class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
}
