/*
 * Audio178598 fills PlaylistScreen's hooks with its resources, saved playlist file and
 * Audio178598_PlaylistManager calls, and stores the track info fields and last failed URL that the
 * shared code reads back. It differs from the sibling screens in two hooks. endTrackLookup also
 * resets the info dialog's scroll, which leaves onTrackInfoFilled empty. trackInfoRows puts the
 * track_has_no_title string in place of an empty title.
 */
package com.mivorio.dev653890.app652487;

import android.content.Intent;

/**
 * Playlist screen 178598. Its playlist comes from the resource arrays, through
 * Audio178598_PlaylistManager when it can be expanded; playback runs in AudioService. The screen
 * logic is in PlaylistScreen; this class names its resources and manager calls, and keeps the
 * track info fields its lookup pieces write.
 */
public class Audio178598 extends PlaylistScreen {
	/**
	 * Backs isTrackInfoShowing and setTrackInfoShowing.
	 */
	boolean infoLoaded;
	/**
	 * trackName is the title field; the six fields keep the order of getTrackInfoTexts and
	 * setTrackInfoTexts.
	 */
	String trackName;
	String artist;
	String album;
	String year;
	String shoutcast;
	String description;
	/**
	 * The last live-stream URL whose lookup failed (codes -3 and -1); it is not looked up again.
	 */
	volatile String lastFailedUrl;

	public Audio178598() {
		super("Audio178598/playlist_652487_653890_178598", "Audio178598_playlist.json", R.string.Audio178598_activity_title,
				R.array.Audio178598_track_files, R.array.Audio178598_track_titles, R.array.Audio178598_track_descriptions,
				R.array.Audio178598_track_types, R.layout.audio_list_row_audio178598);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio178598_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String managerPrefix() {
		return Audio178598_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> managerClass() {
		return Audio178598_PlaylistManager.class;
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio178598_PlaylistManager.readStatus(this);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio178598_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio178598_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * While the manager is loading or expanding, the playlist arrives by broadcast.
	 */
	@Override
	boolean managerDelivers() {
		return Audio178598_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean managerRefreshes() {
		return Audio178598_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean managerSaves() {
		return Audio178598_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	String[] getTrackInfoTexts() {
		// Returns the raw fields, with a null or empty title left as it is; only
		// getTrackInfoFormats replaces it with the placeholder.
		return new String[]{trackName, artist, album, year, shoutcast, description};
	}

	@Override
	void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast, String description) {
		trackName = title;
		// this. is needed because the parameters shadow fields of the same name; trackName has no
		// such clash.
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.shoutcast = shoutcast;
		this.description = description;
	}

	@Override
	boolean isTrackInfoShowing() {
		return infoLoaded;
	}

	@Override
	void setTrackInfoShowing(boolean showing) {
		infoLoaded = showing;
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
		return new MetadataResultListener(this, audioItem);
	}

	@Override
	CompletionListener newTagsListener(AudioItem audioItem) {
		return new TrackInfoCompletionListener(this, audioItem);
	}

	@Override
	Runnable newNoTagsRunnable(AudioItem audioItem) {
		return new ShowItemInfoRunnable(this, audioItem);
	}

	@Override
	Runnable newNoItemRunnable() {
		return new InfoErrorRunnable(this);
	}

	/**
	 * Nothing more: ending the lookup already put the info dialog back at its top.
	 */
	@Override
	void onTrackInfoFilled() {
	}

	/**
	 * Dialog 2 shows the rows getTrackInfoFormats gives.
	 */
	@Override
	String[] trackInfoRows() {
		return getTrackInfoFormats();
	}

	/**
	 * Ends the running lookup, if any, before the dialog fields take a new track; the info dialog
	 * then starts at its top.
	 */
	@Override
	void endTrackLookup() {
		// Because this override replaces the inherited method, every caller of endTrackLookup,
		// PlaylistScreen included, also gets the scroll reset.
		super.endTrackLookup();
		infoScrollY = 0;
	}

	/**
	 * Called by MetadataResultListener.
	 */
	void onMetadataSearchCompleted(AudioItem audioItem, LookupResult lookupResult) {
		showLookupResult(audioItem, lookupResult);
	}

	/**
	 * The texts of the info dialog's rows: title (or track_has_no_title), artist, album, year,
	 * Shoutcast status and description.
	 */
	String[] getTrackInfoFormats() {
		// Example: a null or "" trackName becomes the track_has_no_title string while "Intro" is
		// kept; the other five fields pass through unchanged, nulls included.
		return new String[]{trackName != null && trackName.length() > 0 ? trackName : getString(R.string.track_has_no_title),
				artist, album, year, shoutcast, description};
	}
}
