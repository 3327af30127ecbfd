/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A load reads a playlist file through a PlaylistFileHandler
 * and can reject it as stale. An expand builds a larger playlist from four string-array resources
 * through a PlaylistExpander, and it may save the result afterwards. The playlist being worked on
 * sits in a static field shared with the static helpers. Every step writes its status to
 * SharedPreferences, so the static helpers can read progress without a running service. A cancel
 * request arrives through onStartCommand on the main thread and flags whichever handler or
 * expander the worker is using.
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

import com.mivorio.dev653890.app652487.Playlist.PlaylistExpander;
import com.mivorio.dev653890.app652487.Playlist.PlaylistFileHandler;
import com.mivorio.dev653890.app652487.Playlist.PlaylistFileHandler.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178591_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a load. A value of 0 or less turns the freshness check off. If the extra is
     * missing, the age limit is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string. A null filename still counts as a
     * save request, which savePlaylist then rejects with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.ERROR";

    /**
     * The ACTION_ and BROADCAST_ constants all start with this name plus a dot, but the EXTRA_
     * keys do not.
     */
    public static final String PREFS_NAME = "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager";
    public static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * This field is static, so it outlives any one service instance. Loads and expands replace it
     * only on success, and a save reads whatever value it holds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because the worker thread writes them, while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFileHandler playlistWorker = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * Set only by a cancel request, and nothing in this class sets it back to false. Once set,
     * later loads and expands handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Created in onCreate, so it exists before any intent is handled. Its broadcasts reach
     * receivers in this process only.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Reads the persisted status name and parses it back into the enum. It returns UNKNOWN if the
     * key has never been written, so callers can check progress without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Passes a max age of 0L, which tells loadPlaylist to skip the staleness check and accept a
     * file of any age.
     */
    static Intent createLoadIntent(Context ctx, String filePath) {
        Intent intent = new Intent(Audio178591_PlaylistManager.ACTION_LOAD, null, ctx, Audio178591_PlaylistManager.class);
        intent.putExtra(Audio178591_PlaylistManager.EXTRA_FILENAME, filePath);
        intent.putExtra(Audio178591_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading, because the expanded playlist is not ready until the
     * expand step finishes.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }

    public Audio178591_PlaylistManager() {
        super("Audio178591_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort any loading if being loaded
        if ( status != PlaylistStatus.SAVING ) {
            if ((playlistWorker != null) && (playlistWorker.isLoading() || playlistWorker.isSaving())) {
                playlistWorker.state = LoadState.CANCELLED;
            }
        }
        // Abort any expansion
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent, because that method would
            // queue the request behind the very task it is meant to stop. Setting the flags here
            // reaches work that is already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Abort any loading if being loaded
                if (playlistWorker != null) {
                    playlistWorker.state = LoadState.CANCELLED;
                }
                // Abort any expansion
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // An intent built without the age extra gets the one-day limit, while createLoadIntent
            // passes 0 to turn the check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ( (filePath == null) || "".equals(filePath) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
            // The load counts as cancelled if any of three things is true: the service flag is
            // set, the current handler reports cancelled, or the expander reports cancelled. A
            // cancelled load broadcasts an error with CANCELLED_LOADING, even if a playlist was
            // read.
            if ( !cancelled && ((playlistWorker == null) || !playlistWorker.isCancelled()) &&
                 ((playlistExpander == null) || !playlistExpander.isCancelled()) ) {
                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_FILENAME, filePath);
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                } else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // The id is saved before expansion so that error broadcasts still carry the source
                // playlist's id.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 if its extra is missing. The arrays are passed to
                // expand in the order files, titles, descriptions, types.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final boolean save = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] urls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The source playlist's playback position and modes are copied onto
                            // the expander before expanding.
                            playlistExpander.currentIndex = playlist.currentIndex;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.position = playlist.position;
                            expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancel that lands during
                // expansion is reported as CANCELLED_EXPANDING even if a playlist was built.
                if ( (playlistExpander != null) && playlistExpander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is notified first, then the shared playlist is replaced and the
                    // broadcast is sent. The optional save runs last, moving the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                    if (save) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is set before reading the shared playlist. savePlaylist sets SAVING
            // again, or ERROR_SAVING if the playlist or path is missing.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filePath);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the created playlist only if the load succeeds and passes the age check. Otherwise
     * it returns null and leaves the status explaining why.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Storing a new handler in the field lets onStartCommand and onDestroy cancel this load
        // while it runs.
        playlistWorker = new PlaylistFileHandler();
        if (playlistWorker != null)
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started. The time the load takes is not included.
                long now = System.currentTimeMillis();
                playlistWorker.load(this, filePath);
                if (playlistWorker.isCancelled() || playlistWorker.hasError()) {
                    // Cancelled or failed loads return null; a cancelled one leaves the status
                    // unchanged, a failed one reports ERROR_LOADING.
                    if (playlistWorker.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // For example, with maxAge 86400000 and a file timestamp 172800000 ms before now,
                // age is 172800000. That is more than the limit, so the result is STALE and null.
                // A timestamp later than now gives a negative age, which is also treated as stale.
                long age = now - playlistWorker.timestamp;
                boolean checkTimestamp = (maxAgeMillisecs > 0L);
                if (checkTimestamp && ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // The playlist is built from the loaded data only once the age check has
                    // passed. AudioService is told about it before the caller updates the shared
                    // playlist.
                    playlist = playlistWorker.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty path. Failing either check, or an IOException
     * during the write, sends an error broadcast that carries the path.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if ( (playlist != null) && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared handler means a cancel or onDestroy now acts on this save
            // instead of any earlier load.
            playlistWorker = new PlaylistFileHandler(playlist);
            if (playlistWorker != null) {
                try {
                    playlistWorker.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(bcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Writes to the field and to preferences. commit() blocks until the write is stored, so a
     * readStatus call from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status before calling. The filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_STATUS, status.name());
        if (filePath != null)
            bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_FILENAME, filePath);
        if (playlistId != null)
            bcastIntent.putExtra(Audio178591_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
