/*
 * Plain holder that MetadataTask's parser fills field by field; the fields are package-private and
 * mutable.
 */
package com.mivorio.dev653890.app652487;

/**
 * The figures of a Shoutcast server's status line: the stream status (non-zero = a source is on
 * air), the listener counts, the bitrate in kbit/s and the song now playing.
 */
final class LookupResult {

    private static final LookupResult EMPTY = new LookupResult();

    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as an empty string, so even the empty result gives a non-null title.
     */
    String songTitle = "";

    /** The one result that stands for "nothing found"; callers compare it by identity. */
    static LookupResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
