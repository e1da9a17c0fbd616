/*
 * Lists the states of a playlist's load, expansion and save: each has an in-progress state, its
 * outcomes, an error and, for load and expansion, a cancelled state.
 */
package com.mivorio.dev614087.app987769;

/**
 * What a playlist manager last did with its playlist. The names are stored in preferences and
 * sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
