/*
 * Runs playlist load, expand and save requests on the service's worker thread, and handles cancel
 * requests that arrive while one is running. Each request moves a status through setStatus, which
 * holds it in memory and commits it to private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can query it from any component. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status. A loaded or expanded playlist
 * is kept in a static field that later expand and save requests read. Cancel intents are caught in
 * onStartCommand on the main thread and flag the running file handler or expander.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178596_PlaylistManager extends IntentService {	
	private static final String ACTION_LOAD = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_FILENAME = "com.mivorio.dev653890.app652487.Audio178596.PlaylistManager";

	// Pref names
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileHandler fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so any load or expand handled later by the same
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio178596_PlaylistManager() {
		super("Audio178596_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio178596_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, stopped or flagged with an error.
	 * When stopped, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		fileHandler = new Playlist.PlaylistFileHandler();
		Playlist playlist = null;
		if (fileHandler != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasError()) {
					long age = now - fileHandler.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a file stamped 1000 ms before
					// now, age is 1000 and the playlist is fresh; a timestamp in the future gives
					// a negative age and is stale unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age<=maxAgeMillisecs)) {
						playlist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (fileHandler.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last committed status, not the instance field, so it works without a running
	 * service and returns UNKNOWN when nothing was ever stored; a stored name that matches no enum
	 * constant would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * The prefix matches the ACTION and BROADCAST names, which all begin with PREFS_FILENAME, but
	 * not the EXTRA names.
	 */
	public static String getActionPrefix() {
		return PREFS_FILENAME + ".";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Success requires the handler's save to return without an IOException; a null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFileHandler(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Commits synchronously, so a getStatus call made right after this one already sees the new
	 * value; callers set the status before broadcastError because that broadcast sends the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {	
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are attached only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so they report whatever was last committed,
	 * including a status written by a service instance that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the handler is not flagged, so a save in progress continues;
		// otherwise a running load or save is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
			fileHandler.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always passes 0 for no
				// limit.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrived during the load is caught here, through either the
					// service flag or the handler's own state, and replaces whatever status
					// loadPlaylist set.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) 
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver reacting to it can fetch
							// the playlist through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Read once into a local, so the expansion keeps using this playlist even if
				// setLoadedPlaylist replaces the static field meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the extra and a filename other than the empty string; a null
					// filename still passes here, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
					if (!cancelled && currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Copies the current track index, repeat and shuffle modes and
								// playback position, so the expanded playlist keeps the loaded
								// one's playback state.
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.position = currentPlaylist.position;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// A cancel during expand() is seen here through the expander's own flag rather
					// than the service flag checked above.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the static field is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs only after the expanded broadcast has gone out, so receivers
						// learn of the expansion first and then get a separate saved or error
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand; the error
					// broadcast then carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if no playlist is loaded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super below, so it is queued and reaches
			// onHandleIntent, which ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
