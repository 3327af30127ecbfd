/*
 * Declares only the callback type: each call reports one URL and the CacheState it has just moved
 * to.
 */
package com.mivorio.dev653890.app652487;

/**
 * Something whose cache entries change state; StatusListener hears of each change.
 */
public interface CacheEventSource
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
