/*
 * Base class for tag lookups. A subclass's doInBackground builds a delivery, usually with
 * deliverTags, and onPostExecute runs it on the main thread, so the listener is called there.
 */
package com.mivorio.dev653890.app652487;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup. It reads its source off the main thread and returns what is to be handed
 * to its listener; that runs on the main thread unless the task was cancelled first.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    @Override
    protected final void onPostExecute(Runnable delivery) {
        // doInBackground must return a non-null Runnable; deliverTags always does, even when no
        // tags were found.
        delivery.run();
    }

    /**
     * Hands the artist, album and year tags of retriever's source to listener (null when it has
     * none of them, or when hasSource is false), and releases retriever.
     */
    static Runnable deliverTags(MediaMetadataRetriever retriever, boolean hasSource,
                                final CompletionListener listener) {
        TrackInfo info = null;
        if (hasSource) {
            info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source with none of the three tags gives null rather than an empty TrackInfo.
            if (info.artist == null && info.album == null && info.year == null) {
                info = null;
            }
        }
        try {
            // Released on every path, found or not, because the tags have already been copied out.
            retriever.release();
        } catch (IOException ignored) {
        }
        final TrackInfo result = info;
        return new Runnable() {
            public void run() {
                listener.onComplete(result);
            }
        };
    }
}
