/*
 * Receives the tag read for one AudioItem on Audio178596 and fills the owner's track info fields
 * from it, blanking artist, album and year when the read gave null. The Shoutcast field is always
 * blanked. The lookup is ended and showingTrackInfo is set before the player UI refresh and
 * showDialog(2).
 */
package com.mivorio.dev653890.app652487;

final class Audio178596_TagsListener implements CompletionListener {
    final Audio178596 outer;
    final AudioItem item;

    Audio178596_TagsListener (Audio178596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        if( null != trackInfo ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.endTrackInfoLookup();
        outer.showingTrackInfo = true;
        outer.refreshPlayerUi();
        outer.showDialog(2);

    }
}
