/*
 * Gives fixed answers through static methods, and its private constructor keeps it from being
 * created; a change to a return value reaches every caller.
 */
package com.mivorio.dev653890.app652487;

/**
 * The offline-cache settings the playlist screens reconcile their cache entries with. The app has
 * no settings screen, so both hold their defaults.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /** Whether downloaded copies are kept for offline play. */
    public static boolean keepOfflineCopies()
    {
        return true;
    }

    /** Whether entries left QUEUED are downloaded again. */
    public static boolean autoQueueDownloads()
    {
        return true;
    }
}
