/*
 * Filled by TrackInfoTask.deliverTags and handed to the task's listener.
 */
package com.mivorio.dev653890.app652487;

/** The tags of an audio file; a field is null when the file does not carry that tag. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
