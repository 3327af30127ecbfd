/*
 * Receives the tag read for one AudioItem on Audio178591, closes the progress dialog, copies
 * title, tags and description into the owner's track info fields and opens the info dialog. Unlike
 * the no-tags path, the old info dialog is removed only after the fields are set, just before
 * showDialog.
 */
package com.mivorio.dev653890.app652487;

final class Audio178591_TagsListener implements CompletionListener {

  final Audio178591 owner;
  final AudioItem item;

  Audio178591_TagsListener(Audio178591 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onComplete(TrackInfo trackInfo) {
    this.owner.removeDialog(Audio178591.GETTING_TRACK_DIALOG);
    this.owner.stopTimeBlink();
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year so no value from an earlier lookup shows up in
    // the details dialog.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }else{
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.finishTrackLookup();
    owner.showingTrackInfo = true;
    owner.removeTrackInfoDialog();
    owner.showDialog(Audio178591.TRACK_INFO_DIALOG);
  }
}
