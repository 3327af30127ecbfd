/*
 * Receives the tag read for one AudioItem on Audio178600 and turns it into the track info dialog.
 * The progress dialog closes and the owner's earlier info is cleaned up. The fields are filled
 * from the item and the TrackInfo, and DIALOG_TRACK_INFO opens.
 */
package com.mivorio.dev653890.app652487;

final class Audio178600_TagsListener implements CompletionListener {
    final Audio178600    owner;
    final AudioItem item;

    Audio178600_TagsListener(final Audio178600 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        // Every track info field is cleared or assigned before refreshPlayerUi and showDialog, so
        // nothing from an earlier track carries over.
        owner.removeDialog(Audio178600.DIALOG_GETTING_TRACK_INFO);
        owner.cleanUpTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag read gives no Shoutcast value on this path, so the field is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.refreshPlayerUi();
        owner.showDialog(Audio178600.DIALOG_TRACK_INFO);
    }
}
