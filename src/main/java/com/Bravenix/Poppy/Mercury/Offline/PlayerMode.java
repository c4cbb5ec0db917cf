/*
 * Holds a single constant, so any switch over it has just one case.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * How the audio service plays a track; streaming is the only mode.
 */
enum PlayerMode
{
	STREAM
}
