package com.evneria.AlfarizkiDev;

/**
 * The steps and outcomes of a playlist manager, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    /**
     * Saved by name, so a renamed constant no longer matches a status already stored.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
