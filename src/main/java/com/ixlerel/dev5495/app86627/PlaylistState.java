/*
 * Lists the playlist manager's states for loading, expanding and saving; renaming a constant makes
 * valueOf reject names stored earlier.
 */
package com.ixlerel.dev5495.app86627;

/**
 * Status of the playlist manager; its name is stored and broadcast, and read back with valueOf.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
