/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent action picks a branch in
 * onHandleIntent. Load reads a file through a PlaylistFileHandler and rejects it if too old.
 * Expand builds a larger playlist from string-array resources on top of the current one. Save
 * writes a playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, which the static readStatus helpers query, and cancel intents are caught in
 * onStartCommand so they reach the handler or expander that is still running.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178600_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistFileHandler fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last persisted by setStatus; broadcastNotLoaded and broadcastError copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after reading and
     * the expand branch checks it before expanding.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist set it, and expand and save use it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio178600_PlaylistManager() {
        super("Audio178600_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PROP_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev653890.app652487.Audio178600.PlaylistManager.";

    /**
     * The prefix with its trailing dot removed, used as the SharedPreferences file name.
     */
    private static final String MANAGER_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PROP_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLISTLOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLISTNOTLOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLISTEXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLISTSAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a prefix of their own, not ACTION_PREFIX, so getActionPrefix does not cover
     * them.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Creates an intent that starts this service to perform action Load with
     * the given file name and no age limit. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent start this service; the 0 max age matters because
        // loadPlaylist applies the stale check only when maxAge is positive.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio178600_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAge;
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit defaults to one day (86,400,000 ms);
                // createLoadIntent always supplies 0 instead.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING through broadcastError even if loadPlaylist returned a
                    // playlist.
                    if (cancelled || fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    } else {
                        // broadcastLoaded also stores the playlist in currentPlaylist before
                        // sending.
                        broadcastLoaded(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist result;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist basePlaylist;
                String basePlaylistId;
                boolean saveAfterExpanding;
                String filename = "";
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                setStatus(PlaylistStatus.EXPANDING);
                result = null;
                // The base is read once from the shared static field, so a later
                // setCurrentPlaylist does not affect this expansion.
                basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    basePlaylistId = basePlaylist.id;
                    // A missing resource extra yields 0, which is not a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException out of this
                    // method.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename this is still true when the extra is set, because
                    // "".equals(null) is false; savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started skips the expander entirely
                    // and returns early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null && (resources = getResources()) != null) {
                        // Stored in the field before expand runs so a cancel intent can call
                        // expander.cancel() while it works.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries the base playlist's playback state (index, repeat, shuffle,
                            // position) into the expanded playlist.
                            expander.currentIndex = basePlaylist.currentIndex;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.position = basePlaylist.position;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancelled expander takes precedence over a null result, giving
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded result, as is the broadcast below.
                        AudioService.onPlaylistExpanded(result);
                        broadcastExpanded(result);

                        // Saves the expanded result; broadcastExpanded has already made it the
                        // current playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                // savePlaylist overwrites this with ERROR_SAVING when there is no current playlist
                // or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread while the worker may be busy, so the flags
            // set here can stop the task in progress. The intent is still passed to super and
            // queued, but onHandleIntent does nothing for it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager delivers broadcasts only to receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, since status is SAVING; an unfinished load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file was read without error or cancellation and is fresh
     * enough; otherwise it returns null and the status set here (STALE, NOT_FOUND, ERROR_LOADING)
     * tells why. A cancelled read without an error leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        long now;
        long age;

        // The handler is published to the field before load() so that a cancel can reach it while
        // the file is being read.
        fileHandler = new Playlist.PlaylistFileHandler();
        if (fileHandler != null) {
            try {
                // The time is taken before reading, so slow I/O does not add to the measured age.
                now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasError()) {
                    age = now - fileHandler.timestamp;

                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileHandler.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success returns early after broadcasting SAVED; every other path, including a null playlist,
     * an empty filename or an IOException, falls through to the single error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that onDestroy and cancel intents act on this save's handler.
            fileHandler = new Playlist.PlaylistFileHandler(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLISTLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared field is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLISTNOTLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell apart STALE, NOT_FOUND and ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLISTEXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLISTSAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist ID extras are added only when non-null, so receivers must allow for
     * either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is updated first so a broadcast sent right after sees the new value; commit writes
     * synchronously, so readStatus from other components sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PROP_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
