/*
 * One-method callback; implementations must cope with a null TrackInfo.
 */
package com.mivorio.dev653890.app652487;

/** Receives the tags a tag lookup read, on the main thread; null when there were none. */
interface CompletionListener {
    void onComplete(TrackInfo trackInfo);
}
