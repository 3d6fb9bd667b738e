package com.pelverel.lagubaliunited;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE requests. The names are persisted in the
 * managers' preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from a file young enough. */
	FRESH,
	/** The file is older than the allowed age, so it was not read. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
