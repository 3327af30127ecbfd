package com.mivorio.dev653890.app652487;

/** A screen's hold on the offline cache service; the screens only clear it when it disconnects. */
final class CacheSession {
}
