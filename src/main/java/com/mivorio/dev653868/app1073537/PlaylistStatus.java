package com.mivorio.dev653868.app1073537;

/**
 * The state of a section's playlist manager. The managers store its name in their
 * SharedPreferences and send it in their broadcasts, so the constants' names are persisted.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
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
