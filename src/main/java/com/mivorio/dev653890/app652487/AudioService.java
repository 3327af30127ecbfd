/*
 * Plays one playlist at a time through a single MediaPlayer. Commands arrive as started intents,
 * and binding returns a ServiceBinder. Each track goes from startItem through asynchronous
 * preparation to onPrepared, which starts it once audio focus is granted; onCompletion then asks
 * the playlist for the next track. The state is kept in one field, mirrored into
 * playlist.playerState and broadcast on every change. A static instance lets playlist managers
 * hand in freshly loaded copies. A play request for a playlist the service does not hold waits in
 * the pending fields until that load arrives or fails.
 */
package com.mivorio.dev653890.app652487;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a playlist with MediaPlayer: assets under the playlist's folder, local or cached files and
 * http(s) links. Screens bind with the START intent and send PLAY, PAUSE, STOP, PREVIOUS and NEXT;
 * every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from startItem until onPrepared; only Playing and Paused count as prepared,
     * and only then do duration, position and seekTo reach the player.
     */
    public enum PlayerState { Stopped, Paused, Preparing, Playing }

    private static final String PREFIX = "com.mivorio.dev653890.app652487.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /** Shared cache index that every screen selects; it holds the paths of downloaded tracks. */
    static final String CACHE_INDEX_FILE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy; the runnables posted by onPlaylistLoaded read it
     * on the main thread, and do nothing once it is null.
     */
    private static AudioService instance;

    /** Track PLAY starts when its intent names none and the playlist has no current track. */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from the last intent that carried PLAYER_TYPE and sent with every STATE_CHANGED
     * broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoResume;
    /**
     * True only after a transient focus loss paused playback; a permanent loss, a regained focus
     * or any started command clears it.
     */
    private boolean pausedByFocus;

    // An auto-play request for a playlist the service does not hold waits here for its load.
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is set, so clearPendingPlay leaves it as it is.
     */
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Registered only while a request waits and its intent named a manager prefix;
     * clearPendingPlay unregisters it, so at most one is registered at a time.
     */
    private BroadcastReceiver loadFailedReceiver;

    /**
     * A manager loaded a playlist. A service playing the same playlist takes the new copy and keeps
     * its place in it; one waiting for this playlist to auto-play a track plays it now. Managers
     * call this from their worker thread, so the work moves to the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) return;
        // Posting to the main looper keeps this off the manager's worker thread, on the thread
        // where commands and player calls run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeLoadedPlaylist(loaded);
                }
            }
        });
    }

    /** An expanded playlist is taken under the same rule as a loaded one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // A waiting request for this playlist is served first, and the loaded copy replaces
        // whatever playlist was held.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingIndex;
            String title = pendingTitle;
            clearPendingPlay();
            playlist = loaded;
            // The list may have changed since the request: the title, when given, finds the track.
            if (title != null && !(loaded.isValidIndex(index) && title.equals(loaded.itemAt(index).title))) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (title.equals(loaded.itemAt(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            playIndex(index);
            return;
        }
        // Only a copy of the playlist already held is taken; any other loaded playlist is ignored.
        if (playlist == null || !loaded.isSamePlaylist(playlist)) return;
        // The current track is looked up first by isSameAs, then by uri alone, and last by the old
        // copy's current index.
        int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
        if (index == -1 && currentItem != null) {
            index = loaded.indexOfUri(currentItem.uri);
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
        }
        // Position and state carry over, so readers of the new copy see playback unchanged.
        loaded.position = playlist.position;
        loaded.playerState = state;
        playlist = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also takes the player type, so a screen that only binds still sets it.
        readPlayerType(intent);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null does nothing.
        if (intent == null) return START_NOT_STICKY;
        readPlayerType(intent);
        // A command from the user overrides an earlier pause for lost audio focus.
        pausedByFocus = false;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlay();
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // At either end of a playlist that does not repeat, the track playing goes on.
            AudioItem item = playlist == null ? null : ACTION_NEXT.equals(action)
                    ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
            if (item != null) {
                startItem(item);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPendingPlay();
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // The static reference is cleared only if it still points here, so a newer instance
        // already in place stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        // A missing extra defaults to the current ordinal, and an out-of-range number is ignored,
        // so in both cases the type stays as it was.
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        if (type >= 0 && type < PlayerType.values().length) {
            playerType = PlayerType.values()[type];
        }
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A request naming another playlist, or any playlist while none is held, has to wait for
        // that playlist's load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Auto-play after a download, for a playlist the service does not hold: load it first.
            clearPendingPlay();
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped; the earlier pending state was already
            // cleared above.
            if (load == null) return;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
            String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
            if (managerPrefix != null) {
                // Either failure broadcast from that manager ends the wait, so a later load of the
                // same playlist no longer auto-plays.
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loadFailedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent failed) {
                        clearPendingPlay();
                    }
                };
                broadcastManager.registerReceiver(loadFailedReceiver, filter);
            }
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlay();
            }
            return;
        }
        // No playlist id, or the one already held: play straight from the current playlist.
        playIndex(index);
    }

    private void playIndex(int index) {
        if (playlist == null) return;
        // The index falls back from the requested one to the playlist's current one, then to
        // startIndex. Example: -1 with current 4 gives 4; with no valid current and startIndex 0,
        // it gives 0; if none is valid, nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        // The same track, already loaded, is not reloaded, so its position is kept.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            // The track already loaded goes on; a paused one resumes.
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        startItem(item);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /** Prepares and plays item, or stops when there is none. */
    private void startItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is built, and every callback ignores any
        // player that is not the current one, so late events from a released player change
        // nothing.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Listeners get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new title, in
        // that order.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are joined to the playlist's folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3"; with no folder the uri is used as it is.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String source = cachedPath(item);
                // Streaming is judged on the resolved source, so a remote track with a kept copy
                // plays as a file and does not count as streaming.
                streaming = source.startsWith("http://") || source.startsWith("https://");
                player.setDataSource(source);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy of a cacheable item when the shared cache index has one, else its uri. */
    private static String cachedPath(AudioItem item) {
        // Falls back to the uri when the item is not REMOTE, no map is registered under
        // CACHE_INDEX_FILE, the entry is not cached, or its path is null or its file is gone.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX_FILE);
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        // If focus is refused, the track stays prepared but Paused; resume asks for focus again.
        if (requestAudioFocus()) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /** At a track's end the playlist picks the next one by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // When the playlist returns no next track, or there is no playlist, startItem(null) stops
        // the service.
        startItem(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player) return;
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** Losing focus pauses; getting it back resumes only with auto-resume on. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a gain pauses playback while it is playing. Only the non-permanent
        // losses set pausedByFocus, so a permanent AUDIOFOCUS_LOSS never auto-resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocus && autoResume) {
                resume();
            }
            pausedByFocus = false;
        } else if (state == PlayerState.Playing) {
            pause();
            pausedByFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Stopped goes out before the error, since the screens blank the title on Stopped. */
    private void fail(String message) {
        // Example: title "Intro" with what 1 and extra -5 gives "Intro: MediaPlayer error 1 (-5)";
        // with no title, only the message is sent.
        String title = getTitle();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                title.length() > 0 ? title + ": " + message : message));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // Only Playing can pause, so a pause during Preparing or Stopped is ignored.
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Resume needs both Paused and granted focus; otherwise the state stays as it is.
        if (state == PlayerState.Paused && requestAudioFocus()) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // The check avoids a second Stopped broadcast when stop runs again.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // Bound screens keep the service; otherwise it ends with the playback.
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that screens reading the playlist see the same state
            // as the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's title, its uri when untitled, "" with none. */
    public String getTitle() {
        if (currentItem == null) return "";
        // Example: an empty title with uri "x.mp3" gives "x.mp3", and fail relies on "" meaning
        // there is no title.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : currentItem.uri != null ? currentItem.uri : "";
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        if (isPrepared()) {
            // A seek before preparation is dropped; once done, onSeekComplete broadcasts the new
            // position.
            player.seekTo(msec);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback paused for lost audio focus resumes when the focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current track comes over http rather than from an asset or a file. */
    public boolean isStreaming() {
        // Stays false once stopped, even though the streaming flag keeps its last value.
        return streaming && state != PlayerState.Stopped;
    }

    /**
     * These getters let screens build command intents without knowing the action strings.
     */
    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }
}
