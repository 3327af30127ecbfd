/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * such as getStatus and isLoading can read progress from any context. The playlist that results is
 * kept in a static field shared with callers, and expanding and saving work on that field, so they
 * need a prior load or setCurrentPlaylist. Cancel requests are handled in onStartCommand on the
 * main thread, which sets a flag and cancels the current loader or expander that the worker thread
 * is using.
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

public class Audio178593_PlaylistManager extends IntentService {
	/**
	 * Each action selects one branch in onHandleIntent; these strings and the broadcast names
	 * below all begin with the prefix returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.action.CANCEL";
	/**
	 * Broadcasts go out through LocalBroadcastManager, so only receivers registered with it in
	 * this process get them; every one is sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = 
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev653890.app652487.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is stored under KEY_STATUS as the enum constant's name, so getStatus can turn it
     * back with valueOf.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev653890.app652487.Audio178593.PlaylistManager";
    private static final String KEY_STATUS =
        "STATUS";

	/**
	 * Static, so it is shared by every instance and by callers of the static accessors; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError reads this field for its status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so the main thread can reach the running handler to cancel
	 * it; each load or save assigns a new loader.
	 */
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not cleared anywhere in this class, so it holds for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio178593_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread.
		super("Audio178593_PlaylistManager");
	}

	/**
	 * Builds an intent that starts this service to load the playlist
	 * from the given file, without a maximum age.
	 * The result is indicated through broadcasting.
	 */
    static Intent buildLoadIntent (Context context, String filename) {
    	Intent intent = new Intent (ACTION_LOAD, null, context,
    			Audio178593_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
    	// when the value is above zero.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Loads the file through a new PlaylistFileHandler and returns a playlist only if the load was
     * neither cancelled nor failed and the file passes the age check; every other path returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFileHandler();
    	if (loader == null)
    		return playlist;
		try {
			// The time is read before the file is loaded, so the age is measured from the start of
			// the request.
			long now = System.currentTimeMillis();
        	loader.load(this, filename);
        	// This path returns null; a cancelled load leaves the status as LOADING.
        	if (loader.isCancelled() ||
        		loader.hasError()) {
        		// Loading was cancelled or did not complete.
        		if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
        		return playlist;
        	}
        	// Example: with a maximum age of one day (86,400,000 ms) and a timestamp 90,000,000 ms
        	// before now, age exceeds the limit and the result is STALE; a negative age, meaning a
        	// timestamp later than now, is STALE too.
        	long age = now - loader.timestamp;
        	if ((maxAgeMilliSecs > 0) &&
        		((age < 0) ||
        		 (age > maxAgeMilliSecs))) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
        	// FRESH is stored before AudioService.onPlaylistLoaded runs, so a getStatus call made
        	// from there already reads FRESH.
        	playlist = loader.createPlaylist(this);
        	setStatus(PlaylistStatus.FRESH);
        	AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException exceptFNF) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        	return playlist;
        } catch (IOException exceptIO) {
        	exceptIO.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        
        return playlist;
    }
    
    /**
     * Indicates if the current playlist is being expanded
     * @return true if it is, otherwise false
     */
    static boolean isExpanding (ContextWrapper ctx) {
    	// Reads the stored status rather than the instance field, so it works without a handle to
    	// the running service.
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the current playlist is being loaded or expanded
     * @return true if it is, otherwise false
     */
    static boolean isLoading (ContextWrapper ctx) {
    	// EXPANDING counts as loading as well.
    	PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.LOADING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the current playlist is being saved or expanded
     * @return true if it is, otherwise false
     */
    static boolean isSavingOrExpanding (ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev653890.app652487.Audio178593.PlaylistManager.";
    }

    /**
     * Returns the manager's last stored status value.
     */
    static PlaylistStatus getStatus (ContextWrapper ctx) {
    	// Returns UNKNOWN when the preferences or the key are absent; valueOf throws
    	// IllegalArgumentException for a stored name that is not an enum constant.
    	PlaylistStatus value;
    	SharedPreferences settings =
    		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((settings != null) &&
    		settings.contains(KEY_STATUS)) {
    		value = PlaylistStatus.valueOf(
    			settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	} else {
    		value = PlaylistStatus.UNKNOWN;
    	}
    	return value;
    }
    
    /**
     * Null until a load or expand succeeds or a caller sets a playlist.
     */
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later expand or save works on, without loading it.
     */
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; on success it stores SAVED and
     * broadcasts PLAYLIST_SAVED with the filename, otherwise it ends at ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
    	if ((playlist != null) &&
    		(filename != null) &&
    		!"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistFileHandler (playlist);
	    	if (loader == null)
	    		return;
			try {
				loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
	            // Returning here skips the error handling at the end, which is reached on invalid
	            // arguments or an IOException.
	            return;
			} catch (IOException exceptIO) {
				exceptIO.printStackTrace();
			}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is in the preferences before the caller goes
     * on to send a broadcast.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences settings =
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * The status extra comes from the current status field, so each caller sets the error status
     * before calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate () {
    	super.onCreate();
    	// Set before any intent is handled, since every broadcast in this class goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
    	// Cancel a running load unless a save is in progress,
    	// and cancel a running expand.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.isSaving()) ||
			 (loader.isLoading()))) {
			loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
		}
    	if ((expander != null) &&
    		((expander.isPending()) ||
    		 (expander.isRunning()))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so loads, expands
        // and saves of this service never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoading reports true for
            	// the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) ||
                	"".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel sources makes the result CANCELLED_LOADING with an
                    // error broadcast, even if a playlist was loaded, and it is then not stored.
                    if (cancelled ||
                    	((loader != null) &&
                    	 loader.isCancelled()) ||
                    	((expander != null) &&
                    	 expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
                	} else {
                		if (playlist == null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Receivers tell apart STALE, NOT_FOUND or ERROR_LOADING from this
			                // extra.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(broadcastIntent);
                		} else {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The shared playlist is replaced only here on success, so a failed or
			                // stale load keeps the previous one.
			                currentPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
                // A local copy is taken, so a setCurrentPlaylist call during the expansion does
                // not change the playlist being worked on.
                final Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist != null) {
	                String id = workingPlaylist.id;
	                final int filesResId =
	                	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId =
	                	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId =
	                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId =
	                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename disables saving; a null filename passes this test, and
	                // savePlaylist then ends at ERROR_SAVING.
	                boolean saveAfterExpanding =
	                	!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // A cancel received before this point stops the request before any resources
	                // are read.
	                if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, workingPlaylist.id);
		            	return;
	                } else if (workingPlaylist != null) {
	                	final Resources res = getResources();
	                	if (res != null) {
	                		expander = new Playlist.PlaylistExpander (workingPlaylist.id, workingPlaylist.name);
	                		if (expander != null) {
			                	final String[] files = res.getStringArray(filesResId);
			                	final String[] titles = res.getStringArray(titlesResId);
			                	final String[] descriptions = res.getStringArray(descriptionsResId);
			                	final String[] trackTypes = res.getStringArray(trackTypesResId);
			                	// Playback state is copied into the expander so the built playlist
			                	// keeps the current index, repeat and shuffle modes and position.
			                	expander.currentIndex = workingPlaylist.currentIndex;
			                	expander.repeatMode = workingPlaylist.repeatMode;
			                	expander.shuffleMode = workingPlaylist.shuffleMode;
			                	expander.position = workingPlaylist.position;
		                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }
                	// Cancellation is checked first, so a playlist built by a cancelled expander
                	// is dropped and not stored.
                	if ((expander != null) &&
                		(expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                	} else {
	                	if (playlist == null) {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, id);
	                	} else {
	                    	setStatus(PlaylistStatus.EXPANDED);
	                		AudioService.onPlaylistExpanded(playlist);
			                // The broadcast carries the id of the expanded playlist rather than
			                // that of the playlist it was built from.
			                id = playlist.id;
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
			                broadcastManager.sendBroadcast(broadcastIntent);
			                // The expanded broadcast is sent before saving, so receivers get it
			                // whether or not the save succeeds.
			                if (saveAfterExpanding) {
			                	savePlaylist(playlist, filename);
			                }
	                	}
                	}
                } else {
	            	// With no current playlist there is neither a filename nor an id to report.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final Playlist workingPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is set, savePlaylist ends at
                // ERROR_SAVING.
                savePlaylist(workingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches the running load or
     * expand at once instead of waiting in the worker queue behind it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// On a cancel request, cancel the running load or expand
    	// and stop the service.
    	if ((intent != null) &&
    		ACTION_CANCEL.equals(intent.getAction())) {
    		// The flag is set before the handlers are cancelled, so the check in onHandleIntent
    		// sees the cancellation even if the load returns at this moment.
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
        	stopSelf();
    	}
    	// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
