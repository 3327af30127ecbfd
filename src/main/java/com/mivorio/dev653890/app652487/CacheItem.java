/*
 * Holds one URL's cache record as plain mutable fields, starting from state NONE, an empty path
 * and file name, not cached and progress 0.
 */
package com.mivorio.dev653890.app652487;

/**
 * One entry of an AudioCacheMap: the state of a source URL and its local copy.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // Absolute path of the local copy, and its name inside the cache directory ("" for none)
    public String path = "";
    public String fileName = "";
    // True while a downloaded copy is kept
    public boolean cached;
    // Position to start from on the next play
    public int progress;

    /** A fresh item that tracks nothing. */
    public static CacheItem empty()
    {
        // Returns a new instance on every call, so callers may change it without affecting anyone
        // else.
        return new CacheItem();
    }
}
