/*
 * Lists a playlist's stages as constants: in-progress steps, loading outcomes such as FRESH, STALE
 * or NOT_FOUND, and each step's error or cancelled results.
 */
package com.mivorio.dev653890.app652487;

/**
 * The step a playlist manager is at or ended with; stored by name in the manager's preferences
 * and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
