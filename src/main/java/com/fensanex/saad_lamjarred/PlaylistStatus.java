/*
 * Lists the states a playlist manager records and broadcasts while loading, expanding and saving a
 * playlist, plus UNKNOWN.
 */
package com.fensanex.saad_lamjarred;

/**
 * The state of a playlist manager's last request, as it stores and broadcasts it.
 */
public enum PlaylistStatus
{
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
