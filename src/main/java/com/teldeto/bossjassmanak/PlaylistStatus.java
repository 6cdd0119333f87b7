/*
 * Loading, expanding and saving each have a running state followed by its outcomes; renaming a
 * constant changes the stored and broadcast strings.
 */
package com.teldeto.bossjassmanak;

/**
 * Status of a playlist manager. Stored by name() in its preferences and sent as its STATUS extra.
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
