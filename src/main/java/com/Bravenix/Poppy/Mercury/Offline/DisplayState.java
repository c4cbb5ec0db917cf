/*
 * Integer codes naming the moment an interstitial's pending action runs.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * When an interstitial's pending action runs (InterstitialHelperBase.getState()).
 */
final class DisplayState
{
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_STOP_PLAYBACK = 2;
	static final int ON_STOP_PLAYBACK_OR_STOP = 3;
}
