/*
 * Each loading, expanding and saving phase has an in-progress value and error and cancel outcomes,
 * except saving, which has no cancel; UNKNOWN is separate.
 */
package com.evletix.duetomadella.populer;

/**
 * Status of a playlist manager's last request. Stored by name() in the manager's preferences and
 * sent as its STATUS extra, so the names must not change.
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
