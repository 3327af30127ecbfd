/*
 * Shows a playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or requested from
 * the Audio178591_PlaylistManager service with LOAD, EXPAND and SAVE intents, whose answers come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * four local receivers, and onStop releases them. When playback connects, its playlist is lined up
 * with this screen's playlist and any pending auto-play runs. CacheSyncTask reconciles per-track
 * cache states in the background, and syncCache restarts it after cache broadcasts, list refreshes
 * and service connections. Context menu entries lead to ringtone setting behind permission steps,
 * sharing, track-info lookups and cache download or delete commands.
 */
package com.mivorio.dev653890.app652487;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the listener for the control buttons and as the adapter's item-click and context-menu
 * listener; refreshPlaylistView passes this activity to the PlaylistAdapter for both roles.
 */
public class Audio178591 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app-name resource hasn't been looked up yet; onCreate resolves it once, and the
     * share actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Written only by onToolbarSwatchReady when a real color (not -1) arrives, and then painted
     * behind the music controls.
     */
    private int toolbarColor;

    /**
     * Holds whatever text setTrackTitleText last received, even when the title view isn't found.
     * It survives recreation under "StatusText", and several places compare it with
     * R.string.no_track to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * A ringtone request waiting on a permission or settings step: the code is the type (1
     * ringtone, 2 notification, 3 alarm) and the arg is the playlist index. -1 in either means
     * nothing is pending; both are reset together once the request runs or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the playback connection reports in, and cleared in onDestroy; most actions check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * When this is null, cache commands are sent to AudioCacheService as started-service intents
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Stores bindService's return value, so onStop unbinds only a binding the system accepted.
     */
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * Starting colors for the controls; applyToolbarColors replaces both during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested covers the time from bindService to onStop. onStart checks both so a bind
     * already on its way isn't repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSession cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the old task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the context
     * menu and in onContextItemSelected; nothing in this class reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between forcing share into the action bar with its icon and
     * removing it from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * True when the resource arrays describe a playlist that needs the manager service to expand
     * it. It is kept across recreation under "PlaylistIsExpandable" and gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The menu's refresh item, or null before the menu exists or when the refresh entry was
     * removed; showRefreshAction and hideRefreshAction set its action view.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    /**
     * Remembers that progress was requested before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * This can be swapped for the bound service's own instance in onServiceConnected, or for the
     * manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Flipped on every blink tick; its value decides the visibility the next tick applies.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; lookup results and dialog removal go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshPlaylistView and onServiceConnected finds both the playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once the playlist and service exist; onCreate clears it, and an
     * explicit autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation captured in onCreate, -1 if no display was returned.
     */
    private int rotation = -1;

    // Playlist views
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistState to read the first fully visible row and by
     * refreshPlaylistView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Track information
    boolean showingTrackInfo;

    // Retained instance
    private boolean retainingInstance;

    /**
     * Builds the screen in order: inflates the controls stub, wires the buttons, sets up the list,
     * restores saved state, then chooses where the playlist comes from. Nothing here binds
     * services; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize member variables
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio178591_activity_title);

        // The stub is swapped for the music_controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh create; updatePlayPauseButtons fetches them the
        // same lazy way if they're still missing.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all share this activity as listener; onClick tells
        // them apart by view id.
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Initialize the playlist
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes don't change its own size, so it needn't
        // re-measure itself on each notify.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up when still at its -1 marker.
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        // True when the recreated screen had a details dialog open or a lookup waiting; either
        // case makes the cached playlist load with a max age of 0 below.
        boolean hasDetailsView = false;

        // Each key read here is written by onSaveInstanceState; a key missing from the bundle
        // yields null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasDetailsView = showingTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            // The item whose details were being fetched when the screen was torn down.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasDetailsView = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status line is shown straight away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which turns intent auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is mid-expansion, its broadcast will deliver the playlist, so no load or
        // build starts here.
        if (!Audio178591_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178591_track_types,
                    R.array.Audio178591_track_files);

            // The playlist comes from the manager's cached file, and the refresh action shows so
            // the user can force a new expansion.
            if (playlistExpandable) {
                // The playlist may get expanded, so show the refresh action button.
                needRefreshAction = true;

                // Load the playlist from cache
                long maxAge;
                // Worked value: with details shown or pending the limit is 0 ms; otherwise 24 * 60
                // * 60 * 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || hasDetailsView) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on the spot from the files, titles,
                // descriptions and types arrays, carrying the stored shuffle and repeat modes and
                // this class name as owner.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio178591/playlist_652487_653890_178591";
                Playlist.PlaylistExpander withResources = pe.withResources(
                        this,
                        R.array.Audio178591_track_files,
                        R.array.Audio178591_track_titles,
                        R.array.Audio178591_track_descriptions,
                        R.array.Audio178591_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClass = this.getClass().getName();
                playlist = withResources.build();
                // Attaches or updates the adapter, starts a cache sync and may run auto-play.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the bundle's values
            // already set them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178591_track_types,
                        R.array.Audio178591_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the progress circle again while a load is running in the manager.
            if (Audio178591_PlaylistManager.isLoading(this)) {
                // Playlist load is probably in progress. If so, show the refresh action again.
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine how the screen is rotated
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // getDefaultDisplay can give null, in which case rotation keeps -1.
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks for the toolbar theme's own text colors rather than an explicit accent.
        applyToolbarColors(-1);
    }

    /**
     * Stores the list scroll position, player state and current track in this activity's private
     * preferences before the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the playlist
        savePlaylistState();

        // Reset state flags
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the pending lookup item is written only when there
     * is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The details scroll offset is taken from the live dialog view; when no details dialog is
        // up the key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when a stopped screen comes back without being recreated, and acts only for expandable
     * playlists: an EXPANDED status triggers a fresh expansion, a SAVED status reloads the cached
     * file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            // Expand or reload the playlist, if needed
            PlaylistStatus status = Audio178591_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Pairs with onStop: binds the playback and cache services, registers the four local
     * receivers, then redraws the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Update player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection callback doesn't
            // bind again.
            bindRequested = true;

            // The bind intent carries the START action and player type 0 as extras, with
            // AudioService as the explicit component.
            Intent serviceIntent = new Intent("com.mivorio.dev653890.app652487.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain explicit intent; the returned flag controls
            // the unbind in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            // Playback broadcasts this screen reacts to: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653890.app652487.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653890.app652487.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653890.app652487.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            // STATUS_CHANGE is left out: the sync's own state changes send it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app652487.AudioCache.broadcast.LOADED");
            // Each suffix is appended to the common prefix, e.g. "DELETED" becomes
            // "com.mivorio.dev653890.app652487.AudioCache.broadcast.DELETED". Every one of these
            // makes the receiver run syncCache.
            for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
                filter.addAction("com.mivorio.dev653890.app652487.AudioCache.broadcast." + a);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The manager's answers: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the playback UI
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services
     * and unregisters all four receivers, each receiver field going back to null so onStart
     * registers it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips starting a second save while the manager is still writing one.
            if (!Audio178591_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // The sync task reads the activity's services and playlist, so it is stopped before those
        // connections are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        // bindRequested stays set from the bind until here, so a binding whose service disconnected
        // and cleared serviceBound is released as well.
        if (serviceBound || bindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Cleared with the unbind so the next onStart binds the cache service again.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear playlist item views
        if (trackTitleView != null) {
            // Dropping the cached views makes the setters look them up again from the layout next
            // time; progressUpdater also stops once seekBar is null.
            trackTitleView = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }

        // Removes the progress view and clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stops any running details lookup and forgets the item it was for before the activity
        // goes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // A paused track's blinking ends with the screen, so its ticks hold the activity no longer.
        timeBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 means no toolbar color arrived, so the controls' background is left alone; the
     * accent goes to applyToolbarColors, where -1 picks theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio178591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Share and refresh are adjusted after inflation; refresh stays only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            // Always show share as an action with its icon
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                miShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Share shows as item only, remove it from the actionbar
            menu.removeItem(R.id.share);
        }

        // The kept reference lets showRefreshAction swap the item's action view for a progress
        // circle.
        if (needRefreshAction) {
            // Keep a reference to the refresh action so we can enable the progress circle for it
            refreshItem = menu.findItem(R.id.refresh);

            // Start the progress circle if it was requested before the action was ready
            if (startProgressWhenReady) {
                // Replays a progress request made before the menu existed; showRefreshAction then
                // clears startProgressWhenReady because refreshItem is set.
                showRefreshAction();
            }
        } else {
            // Clear the reference to the (removed) refresh action
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
                MenuItem smi = sm.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // Modes outside the three listed fall back to checking "off".
                Playlist.RepeatMode rm = getRepeatMode();
                int resId;
                switch (rm) {
                    case OFF: resId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    default: resId = R.id.repeat_mode_off; break;
                }
                MenuItem smi = sm.findItem(resId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true; cases that leave it false let the base class see the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent intent;

        switch (id) {
            // Saves the scroll position, then asks the manager to expand again, which also shows
            // the progress circle.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries change the mode without a toast and still return false so the
            // base class handles the item too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat changes from the menu need a playlist; without one the item goes to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Stop goes to the service as a started-service intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.stopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
                if (text.length() == 0) {
                    // Generic sharing text instead of none at all
                    text = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        // A handled item returns true without calling the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a "listening to" line for an item. Worked examples: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)". Remote
     * items get " " and their uri appended. With no title the uri alone is used, and a null item
     * yields listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String text = "";

        if (ai == null) {
            return getString(R.string.listening_to, text);
        }

        if (ai.title != null && ai.title.length() > 0) {
            text = ai.title;
            String artist = ai.artist;
            String album = ai.album;
            String year = ai.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // The parenthesis appears only when at least one of artist, album or year is
            // non-empty, and its parts are joined with ", ".
            if (haveArtist || haveAlbum || haveYear) {
                text += " (";
                if (haveArtist) {
                    text += artist;
                    if (haveAlbum) {
                        text += ", " + album;
                    }
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveAlbum) {
                    text += album;
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveYear) {
                    text += year;
                }
                text += ")";
            }
            if (ai.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += ai.uri;
            }
        } else if (ai.uri != null && ai.uri.length() > 0) {
            text = ai.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the two managed dialogs. The details view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK and
     * cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup task, forgets the item and discards
                // the dialog; with no task running the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call. For the details dialog it copies the trackInfo fields into
     * the views; for the wait dialog it starts a new lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are shown only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows R.string.track_has_no_title instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    {
                        // Artist row: with text, its heading, divider and value show; without it,
                        // all three are hidden. The album, year, trackInfoShoutcast and
                        // description blocks below follow the same rule.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView valueText = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueText != null) {
                                valueText.setText(trackInfoArtist);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueText != null) {
                                valueText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        // Album row, same show-or-hide rule as the artist row.
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView valueText = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueText != null) {
                                valueText.setText(trackInfoAlbum);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueText != null) {
                                valueText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        // Year row, same show-or-hide rule.
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView valueText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueText != null) {
                                valueText.setText(trackInfoYear);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueText != null) {
                                valueText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        // Row for trackInfoShoutcast, which showTrackInfoDialog fills with
                        // listener and bitrate lines for live streams and sets to "" otherwise.
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView valueText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueText != null) {
                                valueText.setText(trackInfoShoutcast);
                                valueText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueText != null) {
                                valueText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        // Description row; it alone also restores the scroll offset.
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView valueText = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueText != null) {
                                valueText.setText(trackInfoDescription);
                                valueText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text is laid out;
                                    // trackInfoScrollY is 0 for a fresh lookup and the saved
                                    // offset after recreation.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueText != null) {
                                valueText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GETTING_TRACK_DIALOG:
                // Copied to a final local so the listeners created below capture this exact item.
                final AudioItem ai = pendingTrackItem;
                if (ai != null) {
                    // Live streams get a metadata lookup only when their uri differs from
                    // lastTrackInfoUrl; for the same uri the dialog opens with
                    // LookupResult.empty(), which gives the plain item title and an empty
                    // trackInfoShoutcast.
                    if (ai.source.isLiveStream()) {
                        if (isNewTrackInfoUrl(ai.uri)) {
                            MetadataTask metadataTask = new MetadataTask(new Audio178591_LookupListener(this, ai));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(ai.uri);
                        } else {
                            showTrackInfoDialog(ai, LookupResult.empty());
                        }
                    } else {
                        // Non-live items are read for tags: bundled assets through a file
                        // descriptor, other items by uri through RemoteTrackInfoTask.
                        CompletionListener listener = new Audio178591_TagsListener(this, ai);
                        if (ai.isAsset()) {
                            AssetTrackTask assetTrackTask = new AssetTrackTask(listener);
                            trackInfoTask = assetTrackTask;
                            try {
                                String assetPath = ai.uri;
                                // Assets inside a playlist folder are opened as folder + "/" +
                                // uri. For example, "music" and "a.mp3" give "music/a.mp3". A null
                                // or empty folder leaves the path unchanged. Until a recreated
                                // screen has its playlist back, the screen's own folder is used.
                                String folder = playlist != null ? playlist.folder : "Audio178591";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // AssetManager.openFd throws an IOException when the asset can't
                                // be opened as a descriptor, which sends this case to the catch
                                // below.
                                assetTrackTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException ex) {
                                // On failure the task and pending item are cleared, and a runnable
                                // built with the item is posted so the follow-up runs after this
                                // prepare call returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio178591_NoTagsRunnable(this, ai));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(ai.uri);
                        }
                    }
                } else {
                    // With no pending item, the dialog is removed through a post rather than
                    // inside this prepare call, and a toast says no track info was got.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio178591_NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        // Play hands this playlist to the service, resets startIndex to 0, and sends the play
        // action with the playlist's current index, or 0 when there is no playlist, plus player
        // type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev653890.app652487.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // Pause sends only the pause action; the receiver updates the buttons when the new
            // state arrives.
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn, and with no
            // playlist a toast says so.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.prevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio178591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same three cases as previous, moving forward with AdvanceReason.MANUAL when done
            // locally.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio178591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:break;
            }

        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Play the item
        playTrack(position);

        // Log to Analytics
        getEventName(); getActivityTitleForAnalytics();
    }

    /**
     * The group id says which action an entry is and the item id carries the playlist position;
     * onContextItemSelected dispatches on the group. This method adds groups 1 (ringtone), 2
     * (notification), 3 (alarm), 4 (share) and 6 (info), and adds nothing for an invalid position.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem ai;
        if (playlist != null && playlist.isValidIndex(position)) {
            ai = playlist.itemAt(position);
            // The info entry and the track-title header need a real item; otherwise a generic
            // header is used.
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as hasTelephony reports it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 isn't a playlist position, so it goes to the base class; every other id is
     * used as a position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean handled = true;
            switch (item.getGroupId()) {
                // Ringtone: with write-settings access the request goes on to the
                // storage-permission step; without it, the user is first sent to the system
                // settings screen. The type travels with the request and later serves as the
                // permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                // Notification sound, same flow with type 2.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                // Alarm sound, same flow with type 3.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.itemAt(id);
                        if (ai != null) {
                            ai.source.isLiveStream();
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // starts the lookup for whatever item is pending.
                            pendingTrackItem = ai;
                            showDialog(GETTING_TRACK_DIALOG);
                        }
                    }
                    break;
                case 4:
                    // Shares the selected item's description; a missing item or playlist gives a
                    // toast and no share.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.itemAt(id);
                            if (ai != null) {
                                String text = buildNowPlayingText(ai);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 play the selected position.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download-then-play, for cacheable non-live items. The play intent carries the
                // track index, player type 0, playlist id, manager prefix, title and a nested
                // PendingIntent that loads the playlist file, and is wrapped in a PendingIntent
                // with its own IdGenerator request code, so it doesn't reuse an earlier
                // PendingIntent with equal contents.
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.itemAt(id);
                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = ai.title;
                            Intent playServiceIntent = new Intent(
                                    "com.mivorio.dev653890.app652487.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playServiceIntent.putExtra(
                                    "com.mivorio.dev653890.app652487.extra.TRACK_INDEX", id);
                            playServiceIntent.putExtra(
                                    "com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playServiceIntent.putExtra(
                                        "com.mivorio.dev653890.app652487.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            playServiceIntent.putExtra(
                                    "com.mivorio.dev653890.app652487.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio178591_PlaylistManager
                                            .getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra(
                                        "com.mivorio.dev653890.app652487.extra.TITLE",
                                        title);
                            }
                            Intent loadPlaylistIntent = Audio178591_PlaylistManager
                                    .createLoadIntent(this, "Audio178591_playlist.json");
                            playServiceIntent.putExtra(
                                    "com.mivorio.dev653890.app652487.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            // The same PendingIntent is given to the cache service directly when
                            // bound, or through a DOWNLOAD intent with AUTOPLAY set when not; a
                            // null PendingIntent gives an error toast.
                            PendingIntent pi = PendingIntent.getService(
                                    this,
                                    requestCode, playServiceIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true, pi);
                                } else {
                                    Intent cacheServiceIntent = new Intent(
                                            "com.mivorio.dev653890.app652487.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra(
                                            "com.mivorio.dev653890.app652487.extra.FROM_URI",
                                            ai.uri);
                                    cacheServiceIntent.putExtra(
                                            "com.mivorio.dev653890.app652487.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent.putExtra(
                                            "com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same eligibility test, with AUTOPLAY false on the intent
                // path.
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.itemAt(id);
                        if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev653890.app652487.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev653890.app652487.extra.FROM_URI",
                                        ai.uri);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev653890.app652487.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem ai = playlist.itemAt(id);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                    }
                    break;
                // Pauses only when the service holds this playlist and the selected position is
                // its current track; autoResume is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            // Pause the active track
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.pauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop, with the same conditions as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            // Stop the active track
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.stopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets playback position. For the active track the service seeks to 0 and the
                // cache's stored progress is set to 0; for another track only the stored progress
                // is reset. The list redraws only if one of these requests went out.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean requestSent = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            // Request the active track to reset position
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id),
                                        0);
                            }
                            requestSent = true;
                        } else {
                            // Inactive track, set queue position for next play
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id),
                                        0);
                                requestSent = true;
                            }
                        }
                        if (requestSent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file, directly when bound or through a DELETE intent
                // with the item uri.
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.itemAt(id);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev653890.app652487.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev653890.app652487.extra.FROM_URI",
                                        ai.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, whose answer is returned.
                    handled = super.onContextItemSelected(item);
                    break;
            }
            return handled;
        }
    }

    /**
     * Any cache broadcast registered in onStart, whatever its action, triggers a fresh sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Starts a CacheSyncTask in place of any one still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old run
            // doesn't redraw the list.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads everything through this reference, so it must be set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's current playlist;
     * NOT_LOADED falls back to expanding; ERROR with an ERROR_EXPANDING status only stops the
     * progress circle.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: the service takes the new playlist
                // if it had none or was on the old one.
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and written onto the new playlist, so a load
                // doesn't undo the user's shuffle and repeat choices.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist newPlaylist = Audio178591_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Called after the field is swapped, so replaceQueue compares the service's
                    // playlist with the new one.
                    replaceQueue(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back to the cache file straight away.
                    savePlaylistFile();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist blinks the time display, as it does after
                    // connecting.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was cached, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without the immediate save, and the progress
                // circle is removed afterwards even if no playlist came back.
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist newPlaylist = Audio178591_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    replaceQueue(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app652487.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev653890.app652487.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, ignoring all of them unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653890.app652487.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.STATE");
                // The STATE extra must be the name of an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped: the seek bar and time go to zero, the pause button hides, blinking
                    // stops, and a real title is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Preparing: shows the service's title and resets the position before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: a full redraw, which also schedules the one-second progress
                    // updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653890.app652487.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updatePlaybackUi or a Stopped broadcast has
                // found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev653890.app652487.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev653890.app652487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a stopped service with a real title on screen
                // blanks the line instead of showing the new text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev653890.app652487.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev653890.app652487.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs a ringtone request of type 1, 2 or 3 for a playlist index once storage permission is
     * held. Without it, the request is parked in pendingRequestCode and pendingRequestArg, and
     * either a rationale dialog or the system prompt follows, using the type as request code so
     * onRequestPermissionsResult can finish it.
     */
    private void requestSetRingtone(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK button asks for the permission; cancel or any other button
                // forgets the pending request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio178591.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRequestCode);
                                        break;

                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Forget the pending request
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Forget the pending request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: the system prompt appears directly, and its answer comes to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request ran here, so nothing stays pending.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Parks the request and explains why write-settings access is needed; OK opens the system
     * screen for this package with request code 50, whose result comes back in onActivityResult.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev653890.app652487"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen with access granted, the parked request is replayed, which
        // may still stop for the storage prompt; without access it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSetRingtone(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Forget the pending request
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone types. An empty grantResults, which arrives when
     * the prompt was interrupted, counts as refused. The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type; the first failing check shows its toast.
     * Passing items go to SetRingtoneService with the item, playlist folder and type.
     */
    private void setRingtoneFromItem(int playlistIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(playlistIndex) ? playlist.itemAt(playlistIndex) : null;
                if (ai != null) {
                    if (ai.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Writing system settings needs explicit user access from API 23; earlier versions are treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Worked case: called before onCreateOptionsMenu, refreshItem is null, so the flag is set and
     * the menu starts the progress later; with the item present the flag is cleared and the
     * progress layout is set at once.
     */
    private void showRefreshAction() {
        startProgressWhenReady = (refreshItem == null);

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clears the progress view and any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. While the service plays this playlist the seek bar is
     * enabled and, once prepared, gets its max, position and total time, with -1 shown as "0:00".
     * Otherwise every control resets and the title shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the line only when no real title is showing.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second position loop when playing; progressUpdater keeps
                        // posting itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when it plays this playlist, and the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }});
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A new expander playlist
     * with this screen's id, modes and owner is set as the manager's current playlist before the
     * EXPAND intent is started; the filename and SAVE_AFTER_EXPANDING go with it, and the progress
     * circle shows until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio178591_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio178591/playlist_652487_653890_178591";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = this.getClass().getName();
        Audio178591_PlaylistManager.setCurrentPlaylist(pe.build());
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178591_track_files);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178591_track_titles);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178591_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178591_track_types);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME", "Audio178591_playlist.json");
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the cached file if it is newer than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.LOAD",
                null, this, Audio178591_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME", "Audio178591_playlist.json");
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    private void savePlaylistFile() {
        // Save the playlist to cache
        Intent pmIntent = new Intent("com.mivorio.dev653890.app652487.Audio178591.PlaylistManager.action.SAVE",
                null, this, Audio178591_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME",
                "Audio178591_playlist.json");
        // The manager saves its current playlist, so it must be set to this screen's playlist
        // before the SAVE intent starts.
        Audio178591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Sets the control colors. Without an accent (-1) the active color is the toolbar theme's text
     * color; the inactive color is the theme's secondary text color derived from it, or the active
     * color if the theme attribute doesn't resolve. Shuffle and repeat start inactive until their
     * update methods recolor them.
     */
    private void applyToolbarColors(int newAccentColor) {
        // Without an explicit accent color, use the color contrasting with the toolbar theme
        if (newAccentColor == -1) {
            int defaultThemeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                activeColor = ThemeHelper.getTextColor(ThemeHelper.themedContext(this, defaultThemeId));
            }
        } else {
            activeColor = newAccentColor;
        }

        // Set inactive color
        inactiveColor = activeColor;
        int defaultThemeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.themedContext(this, defaultThemeId), activeColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null url is never new; any other url is new when it differs from the last one looked up.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastTrackInfoUrl);
    }

    /**
     * Called from CacheSyncTask's background thread; needs the bound cache service and a non-empty
     * file name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the service's loaded track selected. If
     * the service's playlist differs from the field and isn't the same playlist as the new one,
     * nothing is handed over. Worked case: the service's playlist has index -1 and plays uri "x",
     * which sits at position 5 in the new playlist, so the new playlist's current index becomes 5.
     */
    private void replaceQueue(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginUpdate();
                // The receivers have already stored the new playlist in the field, so this test
                // compares the service's playlist with it.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is currently loaded in the service selected
                    int index = current.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise that item is looked up in the new playlist, by equality first and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(current.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's player state so list rows show the right
                // play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Plays a position: marks it current in the playlist, looks the item up through the adapter,
     * and, when both item and service exist, sends the play action with that index. An unbound
     * service is bound again with the same intent; a bound one just redraws the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set the current index
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = adapter != null ? adapter.getItem(trackIndex) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev653890.app652487.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next title update look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences hold the repeat and shuffle modes; the scroll position and current track
     * live in this activity's getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev653890.app652487.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf never returns null, so the
     * fallbacks to the playlist, the service and OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, stores it with a
     * synchronous commit, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", rm.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Turning shuffle on reshuffles this screen's playlist. The service's playlist is reshuffled
     * only if its order now differs from this one, so when both are the same object it is shuffled
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(sm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", sm.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, which returns -1), plus
     * the playlist's player state and current index, in this activity's private preferences;
     * refreshPlaylistView scrolls back to the row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been found; otherwise it stops the ticks and leaves
     * the time visible.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches an adapter on first use or gives the existing one the current playlist, starts a
     * cache sync, and scrolls to the stored row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178591));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            syncCache();

            // Scroll to retained list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play runs only once both the playlist and the service exist. An explicit
            // AutoPlayTrack wins over autoPlayPending, which starts at track 0. The service must
            // be stopped, or paused on a different playlist, for anything to play.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; other modes reset the plain shuffle drawable in
     * the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (sm) {
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the active
     * color, OFF and other modes the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (rm) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible once both buttons are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows while this playlist is playing
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the view up lazily so calls made before it exists, or after onStop, still find it.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * statusText changes even when the view can't be found, so saved state and title comparisons
     * follow the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * On connect, takes the service out of the binder, redraws the controls, and starts the time
     * blink for a paused service on this playlist. It then lines up the playlists, runs pending
     * auto-play, syncs the cache and refreshes the mode icons.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the playback UI
            updatePlaybackUi();

            // Start blinking if this playlist is paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // An empty service gets this playlist; a service already on the same playlist lends
            // its own instance, so screen, adapter and service share one index and state. A
            // service holding a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist bound = audioService.getPlaylist();
                if (bound == null || bound.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(bound)) {
                    playlist = bound;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(bound);
                    }
                }
                // Unlike refreshPlaylistView, auto-play here starts without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            syncCache();

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound goes false; the binding stays registered until onStop releases it.
            serviceBound = false;
        }
    };

    /**
     * Runs on a background thread and reaches the activity's services and playlist through the
     * activity field, checking isCancelled before each item; the result tells onPostExecute
     * whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178591 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Without a playlist or bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepOfflineCopies = CacheSettings.keepOfflineCopies();
                boolean autoQueueDownloads = CacheSettings.autoQueueDownloads();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service isn't playing this playlist, AudioItem.empty() stands in
                    // for the current item, so the same-track test is checked against that
                    // placeholder.
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem ai = activity.playlist.itemAt(i);
                        if (ai == null) continue;

                        String key = ai.uri;
                        boolean isSameTrack = ai.isSameAs(currentItem);

                        // Reconciles the downloaded flag with disk: a cached entry stays cached
                        // only if offline copies are kept and its file exists; a DOWNLOADED entry
                        // not yet flagged is either flagged or reset to NONE by the same test.
                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (!(keepOfflineCopies && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOfflineCopies && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cs = cacheItem.state;

                            // With auto-queue on, QUEUED cacheable, non-live items start
                            // downloading.
                            if (autoQueueDownloads && cs == CacheItem.CacheState.QUEUED) {
                                if (ai.isCacheable() && !ai.source.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri);
                                }
                            } else {
                                // PLAYING or STREAMING left on a track that isn't the one being
                                // played here is reset to STOPPED.
                                if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isSameTrack) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                        }

                        // The track the service is playing gets STREAMING, PLAYING or PAUSED to
                        // match the service.
                        if (playingPlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    result = true;
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-state reconciliation runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem ai = activity.playlist.itemAt(i);
                        if (ai == null) continue;

                        String key = ai.uri;

                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (!(keepOfflineCopies && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOfflineCopies && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // True when any state was written, telling onPostExecute to redraw the list.
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled run leaves the list alone; a newer run will redraw it.
            boolean anyResult = (Boolean) result;

            if (!isCancelled()) {
                if (anyResult && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The trackInfo fields are what onPrepareDialog copies into the details dialog; they survive
     * recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item a details lookup is running for; null when no lookup is pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfoUrl to decide whether a live stream needs a new metadata lookup;
     * it is saved under "LastBad7Html".
     */
    volatile String lastTrackInfoUrl;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_DIALOG = 3;

    /**
     * Ends a live-stream lookup and opens the details. Field updates happen in a runnable posted
     * to uiHandler, so the caller may be on any thread. Worked case: title "Radio" with song title
     * "Tune" gives "Radio", two line separators, then "Tune"; an empty song title leaves just
     * "Radio".
     */
    void showTrackInfoDialog(final AudioItem ai, final LookupResult lr) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_DIALOG);
                    // A null result, or the very object LookupResult.empty() returns, counts as no
                    // data: plain title and empty trackInfoShoutcast.
                    if (lr != null && lr != LookupResult.empty()) {
                        String crLf = System.getProperty("line.separator");

                        trackInfoTitle = lr.getSongTitle().length() > 0 ?
                                ai.title + crLf + crLf + lr.getSongTitle() :
                                ai.title;

                        // The status line reads online when lr.status is non-zero and offline when
                        // it is 0, followed by lines for current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(lr.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crLf +
                                getString(
                                        R.string.metadata_current_listeners,
                                        lr.currentListeners, lr.uniqueListeners) + crLf +
                                getString(R.string.metadata_peak_listeners, lr.peakListeners) + crLf +
                                getString(R.string.metadata_max_listeners, lr.maxListeners) + crLf +
                                getString(R.string.metadata_bitrate, lr.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Discarding the old details dialog first makes showDialog build fresh views
                    // that onPrepareDialog then fills.
                    removeTrackInfoDialog();
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfoUrl(ai.uri);
                }
            });
        }
    }

    /**
     * Called once the details fields hold a finished lookup's result: the lookup is over, as in
     * showTrackInfoDialog, and the details open scrolled to the top.
     */
    void finishTrackLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops the details dialog and its views, so the next showDialog builds them again and
     * onPrepareDialog fills them from the fields.
     */
    void removeTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * On connect, the cache service is pointed at the shared index file, this screen's
     * "Audio178591_cache.dat" is merged in, and a sync then brings list states in line.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set cache index and session file names
            audioCacheService.selectFile(AudioService.CACHE_INDEX_FILE);
            audioCacheService.loadAndMerge("Audio178591_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * The blink acts on the current-time view. Each tick flips its visibility, and stopTimeBlink
     * leaves it visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Worked sequence: the field starts false, so the first tick hides the time and
                // the second shows it again, alternating while the blink runs.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text once a second while the service plays. It stops
     * when the service or seekBar is null, which onStop and onDestroy cause, or when playback is
     * no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
}
