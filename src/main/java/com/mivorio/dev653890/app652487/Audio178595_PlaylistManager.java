/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. Each request records
 * its progress as a PlaylistStatus, both in a field and in private shared preferences, so the
 * static getStatus, isLoading, isSaving and isExpanding queries can read it from any context. A
 * successful load or expansion is kept in a static playlist field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist, and AudioService is notified of it. A CANCEL intent
 * is acted on in onStartCommand, on the calling thread: it flags the loader and expander as
 * cancelled and stops the service, so the request in flight ends with a CANCELLED status.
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

public class Audio178595_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. LOAD and EXPAND replace it only when they succeed,
     * EXPAND and SAVE read it, and setCurrentPlaylist lets callers set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and broadcasts are this prefix plus "broadcast.…". Receivers get it through
     * getActionPrefix to match them.
     */
    private static final String actionPrefix = "com.mivorio.dev653890.app652487.Audio178595.PlaylistManager.";
    /**
     * Prefix for every extra key, such as FILENAME, STATUS, PLAYLIST_ID and the resource ids.
     */
    private static final String extraPrefix = "com.mivorio.dev653890.app652487.PlaylistManager.extra.";
    /**
     * Name of the private preferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String preferencesName = "com.mivorio.dev653890.app652487.Audio178595.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFileHandler playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared, so once it is set every check of it in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus. Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio178595_PlaylistManager() {
        super("Audio178595_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String playlistFileName) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null,
                context, Audio178595_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", playlistFileName);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist file.
     * @param filename
     * @param allowableAgeMilliSeconds maximum age of the file that will be loaded.  If the file is older
     *   than this, then the file will not be loaded.  A value of 0 or less disables the age check.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long allowableAgeMilliSeconds) {

        Playlist playlist = null;

        // Replacing the handler before loading means a CANCEL arriving mid-load marks this load's
        // handler.
        playlistLoader = new Playlist.PlaylistFileHandler();
        if(playlistLoader == null) return playlist;

        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            long now = System.currentTimeMillis();
            playlistLoader.load (this, filename);

            // Returns null; a failed load reports ERROR_LOADING, a cancelled one leaves the status
            // as the caller set it. onHandleIntent decides between cancelled and not-loaded.
            if(playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if(playlistLoader.isCancelled() || playlistLoader.hasError()) return playlist;

            // Worked example: with an allowed age of 3,600,000 ms and a file stamped two hours
            // ago, fileAge is 7,200,000, which exceeds the limit, so the file is STALE. A
            // timestamp in the future gives a negative age and is STALE too.
            long fileAge = now - playlistLoader.timestamp;
            if( 0 < allowableAgeMilliSeconds && (0 > fileAge || fileAge > allowableAgeMilliSeconds) ) {
                // the file did load, but it is too stale to be used
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // AudioService gets the playlist here, before onHandleIntent stores it as current and
            // broadcasts PLAYLIST_LOADED.
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded( playlist );
        }
        catch (FileNotFoundException fnfEx) {
            // FileNotFoundException is an IOException, so this catch must come first for NOT_FOUND
            // to be reported separately from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the stored playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no request has stored a status yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not an enum name. setStatus only ever stores
            // name() values, so they match.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist( Playlist newCurrentPlaylist ) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Writes the playlist with a new file handler. On success it broadcasts PLAYLIST_SAVED with
     * the filename; on any failure it sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // A null filename is still passed to broadcastError, which then leaves the FILENAME extra
        // out.
        if(playlist == null || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the handler exists, so onDestroy sees SAVING and leaves this save
        // uncancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFileHandler( playlist );
        if(playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save (this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
            localBroadcastManager.sendBroadcast( broadcastIntent );
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns the new
     * value.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if(null != preferences) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(null != preferencesEditor) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. Null filename or
     * id extras are left out.
     */
    private void broadcastError( String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each broadcast path in onHandleIntent needs this, and IntentService runs onCreate before
        // it handles any intent.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader still loading or saving while
        // another status is active is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) playlistLoader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
        }
        if( null != playlistExpander) {
            if( playlistExpander.isPending() || playlistExpander.isRunning() ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status changes.
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                // The default of one day (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0.
                final long maxDesiredAgeMillisecs = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, and loadPlaylist
                // is never called.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxDesiredAgeMillisecs);
                // Cancellation is checked after loading returns and overrides any status
                // loadPlaylist set. The expander check also catches one cancelled during an
                // earlier EXPAND in this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only when the load succeeds.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
                    broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from STATUS, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, as set by loadPlaylist.
                    broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
                    broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works from a snapshot of the current playlist, so a concurrent
                // setCurrentPlaylist does not change the input mid-expansion.
                final Playlist initialPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (null != initialPlaylist) {
                    playlistId = initialPlaylist.id;

                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // fails unless the intent carries all four ids.
                    final int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                    // Only an empty filename blocks saving here. A null filename with the flag set
                    // still attempts the save, which savePlaylist rejects with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else if (null != initialPlaylist) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the playback state so the expanded playlist resumes at
                                // the same track, position and modes.
                                playlistExpander.currentIndex = initialPlaylist.currentIndex;
                                playlistExpander.repeatMode = initialPlaylist.repeatMode;
                                playlistExpander.shuffleMode = initialPlaylist.shuffleMode;
                                playlistExpander.position = initialPlaylist.position;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even when a playlist was built, so that result is
                    // discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // Saving follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if((actionPrefix + "action.SAVE").equals (action) ) {
                // savePlaylist may replace this with ERROR_SAVING if the current playlist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                savePlaylist( currentPlaylist, filename );
            }
            else if((actionPrefix + "action.CANCEL").equals (action) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be busy, so the flags set here are
            // what the worker's loops and post-load checks observe.
            if((actionPrefix + "action.CANCEL").equals (action) ) {
                cancelled = true;
                if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
                if(playlistExpander != null) playlistExpander.cancel();

                // Stopping the service makes onDestroy run, which also cancels a pending or
                // running expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
