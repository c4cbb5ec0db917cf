package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Placeholder holding only the PlaybackState enum that Playlist.playerState needs; the service
 * branch replaces this file with the real AudioService.
 */
public class AudioService {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}
}
