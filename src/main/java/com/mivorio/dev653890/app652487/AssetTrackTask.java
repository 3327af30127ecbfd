/*
 * Reads media tags from an asset file descriptor on a TrackInfoTask background thread and passes
 * the retriever, whether it got a source, and the listener to deliverTags. The descriptor is
 * always closed here, whether or not the retriever accepted it. Callers must hand over a
 * descriptor they will not close or reuse.
 */
package com.mivorio.dev653890.app652487;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, through the descriptor it is executed with (and then closes). */
class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor> {

    private final CompletionListener listener;

    AssetTrackTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean hasSource = false;
        try {
            // The offset and length limit the retriever to this asset's part of the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            hasSource = true;
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
        // hasSource stays false when setDataSource threw, and the retriever is passed on either
        // way.
        return deliverTags(retriever, hasSource, listener);
    }
}
