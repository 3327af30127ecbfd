/*
 * Runnable that shows Audio178591's track info dialog for an item whose tags could not be read,
 * using only the item's own title and description.
 */
package com.mivorio.dev653890.app652487;

final class Audio178591_NoTagsRunnable implements Runnable {

  final Audio178591 owner;
  final AudioItem item;

  Audio178591_NoTagsRunnable(Audio178591 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fallback without metadata: only title and description are filled, and the other fields are
    // blanked so nothing from an earlier lookup remains.
    this.owner.removeDialog(Audio178591.GETTING_TRACK_DIALOG);
    this.owner.stopTimeBlink();
    this.owner.removeTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.finishTrackLookup();
    // The flag is set before showDialog, so it is already true when the dialog is requested.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio178591.TRACK_INFO_DIALOG);
  }
}
