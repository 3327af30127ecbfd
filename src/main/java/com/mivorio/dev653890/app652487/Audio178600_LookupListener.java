/*
 * Callback for the metadata lookup of one AudioItem on Audio178600. A result goes to showTrackInfo
 * for that item, and a failing status may record the URL on the owner.
 */
package com.mivorio.dev653890.app652487;

final class Audio178600_LookupListener implements MetadataTask.ResultListener {
    final Audio178600    owner;
    final AudioItem item;

    Audio178600_LookupListener(final Audio178600 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final LookupResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String url, final int code) {
        // Only codes -3 and -1 are kept, stored as the owner's lastFailedInfoUrl; other codes are
        // ignored.
        if (code == MetadataTask.BAD_STATUS_PAGE || code == MetadataTask.CANNOT_CONNECT) {
            owner.lastFailedInfoUrl = url;
        }
    }
}
