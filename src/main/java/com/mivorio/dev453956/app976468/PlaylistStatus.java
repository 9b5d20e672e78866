/*
 * Three jobs (load, expand and save), each with a running state followed by its outcomes, plus
 * UNKNOWN.
 */
package com.mivorio.dev453956.app976468;

/**
 * Progress of a PlaylistManager job. The managers store it by name in their preferences and send
 * the name in their STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
