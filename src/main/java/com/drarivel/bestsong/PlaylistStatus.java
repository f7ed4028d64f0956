package com.drarivel.bestsong;

/**
 * Stage and outcome of the playlist manager's last job. The manager stores the name in its
 * preferences, so the constants must keep their names.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or removing a constant leaves a previously stored name with no status to map back
	 * to.
	 */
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
