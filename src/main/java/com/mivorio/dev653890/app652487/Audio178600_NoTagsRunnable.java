/*
 * Runnable for an Audio178600 item whose tags could not be read: it opens DIALOG_TRACK_INFO with
 * only the item's title and description, and the other text fields are blanked.
 */
package com.mivorio.dev653890.app652487;

final class Audio178600_NoTagsRunnable implements Runnable {
    final Audio178600    owner;
    final AudioItem item;

    Audio178600_NoTagsRunnable(final Audio178600 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the callback path, but with no TrackInfo. refreshPlayerUi runs right after
        // cleanUpTrackInfo, before the new title and description are set.
        owner.removeDialog(Audio178600.DIALOG_GETTING_TRACK_INFO);
        owner.cleanUpTrackInfo();
        owner.refreshPlayerUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll and flag are set before showDialog, in the same order as
        // Audio178600_TagsListener.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio178600.DIALOG_TRACK_INFO);
    }
}
