package com.mivorio.dev603083.app597129;

/**
 * The state of the playlist manager's last job, stored by name in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant leaves saved values unmatched.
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
