/*
 * Covers loading, expanding and saving a playlist, each with an in-progress state and its
 * outcomes; only loading and expanding have a cancelled outcome.
 */
package com.brirenex.lguputrialineoffln;

/**
 * Gli stati delle operazioni del PlaylistManager. I nomi sono salvati nelle SharedPreferences: sono
 * il contratto, non vanno rinominati.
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
