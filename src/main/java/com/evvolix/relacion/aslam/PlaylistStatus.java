package com.evvolix.relacion.aslam;

/**
 * The status of a playlist manager, kept in memory and in its STATUS preference.
 */
public enum PlaylistStatus {
    /**
     * Renaming or reordering constants can break a status already stored in the preference.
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
