/*
 * Audio178593 binds the shared PlaylistScreen logic to its own resource arrays, row layout, saved
 * playlist file and Audio178593_PlaylistManager, answering each hook with a manager call or a
 * field. Track info lookups write into the trackInfo fields through four nested callbacks.
 * LookupListener forwards a result to showLookupResult or records a failed URL. TagsListener and
 * NoTagsRunnable fill the fields and show dialog 2, and NoItemRunnable closes dialog 3 with a
 * toast. PlaylistScreen reads the fields back through getTrackInfoTexts and the flag through
 * isTrackInfoShowing.
 */
package com.mivorio.dev653890.app652487;

import android.content.Intent;
import android.widget.Toast;

/**
 * Playlist screen 178593. Its playlist comes from the resource arrays, through
 * Audio178593_PlaylistManager when it can be expanded; playback runs in AudioService. The screen
 * logic is in PlaylistScreen; this class names its resources and manager calls, and keeps the
 * track info fields its lookup pieces write.
 */
public class Audio178593 extends PlaylistScreen {
  /**
   * Set true by the tag callbacks just before dialog 2 is shown; PlaylistScreen reads and writes
   * it through isTrackInfoShowing and setTrackInfoShowing.
   */
  boolean showingTrackInfo;
  /**
   * The six info fields are returned by getTrackInfoTexts and taken by setTrackInfoTexts in this
   * order. After either tag callback, artist, album, year and Shoutcast hold the empty string
   * rather than null when there is no value.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The last live-stream URL whose lookup failed (codes -3 and -1); it is not looked up again.
   */
  volatile String lastTrackInfoUrl;

  public Audio178593() {
    // This call passes everything that sets this screen apart: two names, the title, the four
    // track arrays and the list row layout.
    super("Audio178593/playlist_652487_653890_178593", "Audio178593_playlist.json", R.string.Audio178593_activity_title,
        R.array.Audio178593_track_files, R.array.Audio178593_track_titles, R.array.Audio178593_track_descriptions,
        R.array.Audio178593_track_types, R.layout.audio_list_row_audio178593);
  }

  @Override
  Intent createLoadIntent(String fileName) {
    return Audio178593_PlaylistManager.buildLoadIntent(this, fileName);
  }

  @Override
  String managerPrefix() {
    return Audio178593_PlaylistManager.getActionPrefix();
  }

  @Override
  Class<?> managerClass() {
    return Audio178593_PlaylistManager.class;
  }

  @Override
  PlaylistStatus managerStatus() {
    return Audio178593_PlaylistManager.getStatus(this);
  }

  @Override
  Playlist getManagerPlaylist() {
    return Audio178593_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist) {
    Audio178593_PlaylistManager.setCurrentPlaylist(playlist);
  }

  /**
   * While the manager is expanding, the playlist arrives by broadcast.
   */
  @Override
  boolean managerDelivers() {
    return Audio178593_PlaylistManager.isExpanding(this);
  }

  /**
   * The refresh progress shows while the manager is loading.
   */
  @Override
  boolean managerRefreshes() {
    return Audio178593_PlaylistManager.isLoading(this);
  }

  @Override
  boolean managerSaves() {
    // Here expansion counts as saving too, so during expansion both managerDelivers and
    // managerSaves follow the manager.
    return Audio178593_PlaylistManager.isSavingOrExpanding(this);
  }

  /**
   * A loaded playlist is saved again at once; an expanded one is saved by the manager.
   */
  @Override
  boolean savesLoadedPlaylist() {
    return true;
  }

  @Override
  String[] getTrackInfoTexts() {
    // A new array is built on each call, so changing it does not change the fields.
    return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
  }

  @Override
  void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast, String description) {
    trackInfoTitle = title;
    trackInfoArtist = artist;
    trackInfoAlbum = album;
    trackInfoYear = year;
    trackInfoShoutcast = shoutcast;
    trackInfoDescription = description;
  }

  @Override
  boolean isTrackInfoShowing() {
    return showingTrackInfo;
  }

  @Override
  void setTrackInfoShowing(boolean showing) {
    showingTrackInfo = showing;
  }

  @Override
  String getLastFailedUrl() {
    return lastTrackInfoUrl;
  }

  @Override
  void setLastFailedUrl(String url) {
    lastTrackInfoUrl = url;
  }

  @Override
  MetadataTask.ResultListener newLookupListener(AudioItem audioItem) {
    // Each lookup gets its own listener bound to the item, so a late result is still shown for the
    // item it was started for.
    return new LookupListener(this, audioItem);
  }

  @Override
  CompletionListener newTagsListener(AudioItem audioItem) {
    return new TagsListener(this, audioItem);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem audioItem) {
    return new NoTagsRunnable(this, audioItem);
  }

  @Override
  Runnable newNoItemRunnable() {
    return new NoItemRunnable(this);
  }

  @Override
  void onTrackInfoFilled() {
    resetInfoScroll();
  }

  /**
   * Called by LookupListener.
   */
  void showTrackInfoDialog(AudioItem audioItem, LookupResult lookupResult) {
    showLookupResult(audioItem, lookupResult);
  }

  /**
   * The info fields hold a new track, so the dialog starts at its top again.
   */
  void resetInfoScroll() {
    infoScrollY = 0;
  }

  /**
   * The name under which TagsListener and NoTagsRunnable reach the inherited stopBlinking.
   */
  void stopTimeBlink() {
    stopBlinking();
  }

  /**
   * Static nested class, so it reaches the screen only through owner; the URL it stores is what
   * getLastFailedUrl returns.
   */
  static final class LookupListener implements MetadataTask.ResultListener {

    final Audio178593 owner;
    final AudioItem item;

    LookupListener(Audio178593 owner, AudioItem item) {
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

      // Writes the volatile field directly instead of calling setLastFailedUrl; both paths set the
      // same field.
      this.owner.lastTrackInfoUrl = url;
    }
  }

  /**
   * Fills the fields from a tag read and opens dialog 2. Dialog 3 is closed and blinking is
   * stopped first. showingTrackInfo is set and the lookup ended before showDialog runs.
   */
  static final class TagsListener implements CompletionListener {

    final Audio178593 owner;
    final AudioItem item;

    TagsListener(Audio178593 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.stopTimeBlink();
      owner.trackInfoTitle = item.title;
      // A null result blanks artist, album and year so no value from an earlier lookup shows up in
      // dialog 2.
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
      owner.resetInfoScroll();
      owner.showingTrackInfo = true;
      // Here the lookup ends after the fields are set, whereas NoTagsRunnable ends it before
      // setting them.
      owner.endTrackLookup();
      owner.showDialog(2);
    }
  }

  /**
   * Fallback for an item whose tags could not be read; nothing but the item itself feeds the
   * fields.
   */
  static final class NoTagsRunnable implements Runnable {

    final Audio178593 owner;
    final AudioItem item;

    NoTagsRunnable(Audio178593 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      // Fallback without metadata: only title and description are filled, and the other fields are
      // blanked so nothing from an earlier lookup remains.
      this.owner.removeDialog(3);
      this.owner.stopTimeBlink();
      this.owner.endTrackLookup();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
  }

  /**
   * Holds only the screen, since nothing item-specific is shown on failure.
   */
  static final class NoItemRunnable implements Runnable {

    final Audio178593 owner;

    NoItemRunnable(Audio178593 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      // Closes dialog 3 and reports the failure by toast; no info dialog is shown.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
}
