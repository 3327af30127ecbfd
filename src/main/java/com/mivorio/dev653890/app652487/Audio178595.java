/*
 * Audio178595 fills PlaylistScreen's hooks with its own resources, saved playlist file and
 * Audio178595_PlaylistManager calls. It keeps the track info fields and the last failed URL, which
 * the shared code reads and writes through the getters and setters. Its lookup callbacks are
 * LookupCallback, TrackInfoCallback, ResetTrackInfoRunnable and UnableToGetInfoRunnable. A lookup
 * result goes through onTrackLookupResult to showLookupResult.
 */
package com.mivorio.dev653890.app652487;

import android.content.Intent;

/**
 * Playlist screen 178595. Its playlist comes from the resource arrays, through
 * Audio178595_PlaylistManager when it can be expanded; playback runs in AudioService. The screen
 * logic is in PlaylistScreen; this class names its resources and manager calls, and keeps the
 * track info fields its lookup pieces write.
 */
public class Audio178595 extends PlaylistScreen {
	/**
	 * In this class only the two accessors isTrackInfoShowing and setTrackInfoShowing touch it.
	 */
	boolean trackInfoReady;
	/**
	 * The six info fields are held in the order getTrackInfoTexts returns them and
	 * setTrackInfoTexts takes them.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The last live-stream URL whose lookup failed (codes -3 and -1); it is not looked up again.
	 */
	volatile String lastFailedUrl;

	public Audio178595() {
		super("Audio178595/playlist_652487_653890_178595", "Audio178595_playlist.json", R.string.Audio178595_activity_title,
				R.array.Audio178595_track_files, R.array.Audio178595_track_titles, R.array.Audio178595_track_descriptions,
				R.array.Audio178595_track_types, R.layout.audio_list_row_audio178595);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio178595_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String managerPrefix() {
		return Audio178595_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> managerClass() {
		return Audio178595_PlaylistManager.class;
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio178595_PlaylistManager.getStatus(this);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio178595_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio178595_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * While the manager is loading, the playlist arrives by broadcast.
	 */
	@Override
	boolean managerDelivers() {
		// Here loading decides delivery, while managerRefreshes follows expansion instead.
		return Audio178595_PlaylistManager.isLoading(this);
	}

	@Override
	boolean managerRefreshes() {
		return Audio178595_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean managerSaves() {
		// Only saving counts here; expansion alone does not make managerSaves true.
		return Audio178595_PlaylistManager.isSaving(this);
	}

	@Override
	String[] getTrackInfoTexts() {
		// A new array is built on each call, so a caller cannot change the fields through it.
		return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
	}

	@Override
	void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast, String description) {
		infoTitle = title;
		infoArtist = artist;
		infoAlbum = album;
		infoYear = year;
		infoShoutcast = shoutcast;
		infoDescription = description;
	}

	@Override
	boolean isTrackInfoShowing() {
		return trackInfoReady;
	}

	@Override
	void setTrackInfoShowing(boolean showing) {
		trackInfoReady = showing;
	}

	@Override
	String getLastFailedUrl() {
		return lastFailedUrl;
	}

	@Override
	void setLastFailedUrl(String url) {
		lastFailedUrl = url;
	}

	@Override
	MetadataTask.ResultListener newLookupListener(AudioItem audioItem) {
		return new LookupCallback(this, audioItem);
	}

	@Override
	CompletionListener newTagsListener(AudioItem audioItem) {
		return new TrackInfoCallback(this, audioItem);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem audioItem) {
		return new ResetTrackInfoRunnable(this, audioItem);
	}

	@Override
	Runnable newNoItemRunnable() {
		return new UnableToGetInfoRunnable(this);
	}

	@Override
	void onTrackInfoFilled() {
		resetInfoScroll();
	}

	/**
	 * Called by LookupCallback.
	 */
	void onTrackLookupResult(AudioItem audioItem, LookupResult lookupResult) {
		// The single path from a lookup result to the shared display code for this screen.
		showLookupResult(audioItem, lookupResult);
	}

	/**
	 * The info fields hold a new track, so the dialog starts at its top again.
	 */
	void resetInfoScroll() {
		// Only the scroll position is reset; the fields keep whatever was just written.
		infoScrollY = 0;
	}
}
