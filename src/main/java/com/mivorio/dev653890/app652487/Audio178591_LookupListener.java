/*
 * Callback for one metadata lookup started from Audio178591 for a single AudioItem. A result goes
 * straight to the owner's track info dialog for that item, and a failing status can record the URL
 * on the owner.
 */
package com.mivorio.dev653890.app652487;

final class Audio178591_LookupListener implements MetadataTask.ResultListener {

  final Audio178591 owner;
  final AudioItem item;

  Audio178591_LookupListener(Audio178591 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result) {
    this.owner.showTrackInfoDialog(this.item, result);
  }

  @Override
  public final void onStatus(String url, int code) {
    // Only codes -3 and -1 store the URL in lastTrackInfoUrl; any other code changes nothing.
    if (code != MetadataTask.BAD_STATUS_PAGE && code != MetadataTask.CANNOT_CONNECT) {
      return;
    }

    this.owner.lastTrackInfoUrl = url;
  }
}
