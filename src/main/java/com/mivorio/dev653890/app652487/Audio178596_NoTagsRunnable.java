/*
 * Runnable used when an Audio178596 item has no readable tags: it shows dialog 2 with only the
 * item's title and description, and the other fields are blanked. refreshPlayerUi runs here before
 * the fields are set, whereas Audio178596_TagsListener calls it after.
 */
package com.mivorio.dev653890.app652487;

final class Audio178596_NoTagsRunnable implements Runnable {
    final Audio178596 outer;
    final AudioItem item;

    Audio178596_NoTagsRunnable(final Audio178596 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.refreshPlayerUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.endTrackInfoLookup();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
