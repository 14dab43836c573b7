package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * The last outcome of the playlist manager's LOAD, EXPAND and SAVE jobs, as kept in its
 * preferences and sent with its broadcasts.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
