/*
 * Runs as an IntentService that loads, expands and saves a playlist on one worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress with readStatus without an instance. A static current playlist links the steps: a
 * successful load or expand publishes it, and EXPAND and SAVE read it, so one must have been
 * loaded or set first. Cancel intents act at once on the main thread by flagging the worker and
 * cancelling the active file handler or expander.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178598_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also mirrors it to preferences, and error broadcasts send its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives this service instance and stays reachable through the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds only the status name under STATE_KEY_STATUS, so the status survives the service and
	 * can be read from any ContextWrapper.
	 */
	private static final String STATE_PREFS_FILE = "com.mivorio.dev653890.app652487.Audio178598.PlaylistManager";
	private static final String STATE_KEY_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

	private static final String ACTION_PREFIX = "com.mivorio.dev653890.app652487.Audio178598.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev653890.app652487.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from components that hold no
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// the playlist most recently loaded, expanded or set
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers hand EXPAND or SAVE a playlist without a prior load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio178598_PlaylistManager() {
        super("Audio178598_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file handler is left running; otherwise a handler still
		// loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent; super still queues the cancel, which
		// onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day; createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				// A missing or empty name ends with ERROR_LOADING and an error broadcast that
				// carries no filename or playlist id.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked after the load returns, because a cancel can arrive mid-load; any of
					// the three signals reports CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, fileName);
					}
					else {
						// A null result leaves the status loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, which the broadcast carries.
						broadcastPlaylistNotLoaded(fileName);
					}
	            }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist newPlaylist = null;
				// Each extra must name a string-array resource holding the parallel files, titles,
				// descriptions and track types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfter = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					android.content.res.Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
	                        final String[] files = res.getStringArray(filesResId);
	                        final String[] titles = res.getStringArray(titlesResId);
	                        final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies playback state so the expanded playlist resumes at the same
							// index, position, repeat and shuffle settings.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.position = playlist.position;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander may have been cancelled from the main thread while expand ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist first; the broadcast then makes it
					// current, so a later SAVE writes the expanded list.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfter) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final android.content.SharedPreferences state=getSharedPreferences(STATE_PREFS_FILE, MODE_PRIVATE);
		if (state != null) {
			android.content.SharedPreferences.Editor ed=state.edit();
			if (ed != null) {
				ed.putString(STATE_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences state=contextWrapper.getSharedPreferences(STATE_PREFS_FILE, MODE_PRIVATE);
        if (state != null) {
            if (state.contains(STATE_KEY_STATUS)) {
				// Only setStatus writes this key, always with an enum constant name, which valueOf
				// maps back.
				status = PlaylistStatus.valueOf(state.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileHandler();
		if (loader != null) {			
			try {
				// Taken before loading so the time spent reading the file is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns without touching the status; the caller then sees the
				// cancelled loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					// Example: a file modified 2 hours ago gives an age of 7,200,000 ms, within
					// the default 86,400,000 (24 h), so FRESH. A timestamp in the future gives
					// a negative age and STALE, unless maxAge <= 0.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService; a stale file yields null, so
						// the caller broadcasts NOT_LOADED with status STALE.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass and would
				// otherwise be reported as a general error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException e) {
	            e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}		
        return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so a rejected argument or a failed save both fall through to the error
		// branch.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the shared field so a cancel intent can reach this save; onDestroy
				// leaves it alone because the status is SAVING.
				loader = new Playlist.PlaylistFileHandler(playlist);
				if (loader != null) {			
					 try {
						 loader.save(this, filename);
						 error = false;
					 }
					 catch (IOException e) {
						 e.printStackTrace();
					 }
				}
			}
        if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        }
	}

	/**
	 * Loading publishes the playlist here, right before notifying receivers, so a receiver can
	 * fetch it with getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell a stale file from a missing or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must test for each extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sets the maximum age to 0, so any existing playlist file loads regardless of its timestamp;
	 * the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio178598_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
