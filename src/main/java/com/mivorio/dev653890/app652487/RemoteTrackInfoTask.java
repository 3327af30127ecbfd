/*
 * Looks up the artist, album and year tags of a URL or file path off the main thread.
 * doInBackground points a MediaMetadataRetriever at the source, and TrackInfoTask.deliverTags
 * turns the outcome into the delivery that onPostExecute runs for the listener.
 */
package com.mivorio.dev653890.app652487;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track that is not an asset: an http(s) URL or a local file path. */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final CompletionListener listener;

    RemoteTrackInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        // Only the first argument is read, so execute must be given at least one.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean hasSource = false;
        try {
            // The retriever takes network sources only through the form with headers.
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            hasSource = true;
        } catch (RuntimeException e) {
            // An unreachable or unreadable source has no tags to show.
        }
        return deliverTags(retriever, hasSource, listener);
    }
}
