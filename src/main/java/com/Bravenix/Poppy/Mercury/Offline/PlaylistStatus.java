/*
 * The status is stored and sent by constant name, so renaming a constant leaves names saved
 * earlier without a match.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * What a playlist manager is doing or last did; persisted by name under the "STATUS" pref and sent
 * as the STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING, FRESH, STALE, NOT_FOUND
}
