package com.mivorio.dev653890.app652487;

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

public class Audio178596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means the app-name resource is not yet resolved; onCreate fills it from AppNameHelper,
     * and the share actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It selects the
     * loading path in onCreate and onRestart, and makes onStop save the playlist; it is kept
     * across recreation through the saved bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * The screen's own playlist. onServiceConnected may swap it for the service's instance when
     * both describe the same list, so that both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
     * none is pending. The same number doubles as the storage permission request code.
     */
    private int permissionRequest = -1;
    /**
     * Track index that goes with permissionRequest; both are reset to -1 together once the step
     * finishes or is refused.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request to start track 0 once a playlist and the service are both available; onCreate sets
     * it false, and refreshList and onServiceConnected clear it after acting.
     */
    private boolean playFirstTrack;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * At most one sync task is kept here; startCacheSync cancels the previous one before replacing
     * it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item; startProgress can show its
     * spinner only through this reference.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the options menu existed. onCreateOptionsMenu replays it, and
     * it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be on screen. It is cleared by the dialog's OK and
     * cancel handlers and saved across recreation, so a rotated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the details dialog. These fields are filled by setShoutcastTrackInfo for
     * streams or by the tags listener for files, then read by onPrepareDialog; all of them are
     * saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog; saved from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose details lookup is in flight. A non-null value restored in onCreate counts as a
     * pending lookup, which makes loadPlaylist get a zero age.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastBad with a stream's uri; when they are equal, onPrepareDialog
     * skips the network lookup and shows empty stream info. Saved and restored through the bundle.
     */
    volatile String lastBad7Html;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It tells
     * whether the "no track" text is showing and is restored after recreation.
     */
    private String statusText;
    /**
     * View references below are looked up lazily by their setters; onStop drops seekBar and
     * trackTitleView so they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use, so each message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint values that applyToolbarTheme overwrites from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Taken from the binder's service reference on connect and cleared in onDestroy; many methods
     * treat null as no service.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not bind twice and
     * onStop unbinds even before the connection arrives.
     */
    private boolean bindPending = false;
    /**
     * These switches gate the matching context-menu and options-menu entries; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService in onStart, so a bind that failed is tried again on
     * the next start.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Visibility phase of the elapsed-time label while a paused track blinks.
     */
    private boolean blinkOn = false;
    /**
     * Created as a field, so it is tied to the thread that builds the activity; posted runnables
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each timer tick shows or hides the elapsed time and flips the phase. Starting from
        // false, the first tick hides the label and sets the flag true, and the next tick shows it
        // again.
        public final void run() {
            if (Audio178596.this.currentTimeView != null) {
                Audio178596.this.currentTimeView.setVisibility(Audio178596.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio178596.this.blinkOn = !Audio178596.this.blinkOn;
            }
        }
    });
    private Runnable seekBarUpdater = new Runnable() {
        // Refreshes the seek bar and elapsed time from the service, then reposts itself one second
        // later only while the service is playing, so the loop ends by itself on pause or stop.
        public final void run() {
            if (Audio178596.this.audioService != null) {
                if (Audio178596.this.seekBar != null) {
                    int position = Audio178596.this.audioService.getPosition();
                    // A position of -1 means none is known; the elapsed time then shows "0:00".
                    if (position != -1) {
                        Audio178596.this.seekBar.setProgress(position);
                        Audio178596.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio178596.this.seekBar.setProgress(position);
                        Audio178596.this.setCurrentTime("0:00");
                    }
                    if (Audio178596.this.audioService.isPlaying()) {
                        Audio178596.this.seekBar.postDelayed(Audio178596.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the audio service is bound. It takes the service from the binder, redraws the
        // player bar, resumes blinking if our playlist is paused, then reconciles the two
        // playlists and handles any pending autoplay request.
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            Audio178596.this.audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            Audio178596.this.audioBound = true;
            Audio178596.this.refreshPlayerUi();
            isLoggingEnabled();
            // A paused track of this playlist blinks its elapsed time, just as the Paused
            // broadcast does.
            if (Audio178596.this.audioService != null && Audio178596.this.isPlayingPlaylist() && Audio178596.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio178596.this.blinkTimer != null) {
                    Audio178596.this.blinkTimer.start();
                }
            }
            if (Audio178596.this.playlist != null && Audio178596.this.audioService != null) {
                Playlist servicePlaylist = Audio178596.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio178596.this.audioService.setPlaylist(Audio178596.this.playlist);
                    Audio178596.this.audioService.startIndex = 0;
                    // isCacheSyncEnabled() returns false, so auto-resume is turned off here.
                    Audio178596.this.audioService.setAutoResume(isCacheSyncEnabled());
                }
                else if (Audio178596.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio178596.this.playlist = servicePlaylist;
                    Audio178596.this.audioService.startIndex = 0;
                    Audio178596.this.audioService.setAutoResume(isCacheSyncEnabled());
                    isCacheSyncEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio178596.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheSyncEnabled();
                // An AutoPlayTrack request from the launching intent wins over playFirstTrack;
                // both are cleared so the track starts only once.
                if (Audio178596.this.autoPlayTrack >= 0) {
                    Audio178596.this.playTrack(Audio178596.this.autoPlayTrack);
                    Audio178596.this.autoPlayTrack = -1;
                    Audio178596.this.playFirstTrack = false;
                }
                else if (Audio178596.this.playFirstTrack) {
                    Audio178596.this.playTrack(0);
                    Audio178596.this.playFirstTrack = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from either playlist.
            Audio178596.this.updateShuffleIndicator(Audio178596.this.loadShuffleMode());
            Audio178596.this.updateRepeatIndicator(Audio178596.this.loadRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            // bindPending stays set, so onStop still unbinds this connection.
            Audio178596.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is pointed at the audio service's cache index file and
        // merges this screen's cache data file, then a cache sync runs against the current
        // playlist.
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            Audio178596.this.cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            Audio178596.this.cacheBound = true;
            Audio178596.this.cacheService.selectFile(AudioService.CACHE_INDEX_FILE);
            Audio178596.this.cacheService.loadAndMerge("Audio178596_cache.dat");
            isCacheSyncEnabled();
            Audio178596.this.startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            // The session is tied to the connection, so it is dropped with it.
            Audio178596.this.cacheBound = false;
            Audio178596.this.cacheSession = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Builds the share text for one track. Title "Song", artist "A", album "B" and year "1999" give
     * "Song (A, B, 1999)". Any missing part is left out along with its comma.
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // An item without a title falls back to its uri, or to "" when the uri is empty too.
            // Such items skip both the detail part in parentheses and the uri suffix.
            if ((title == null) || (title.length() <= 0)) {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0))
                    title = audioItem.uri;
                else
                    title = "";
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean seenArtist = (artist != null) && (artist.length() > 0);
                boolean seenAlbum = (album != null) && (album.length() > 0);
                boolean seenYear = (year != null) && (year.length() > 0);
                // Parts are joined by ", " only between present parts. Artist "A" with year "1999"
                // but no album gives " (A, 1999)", and only an album "B" gives " (B)".
                if (seenArtist || seenAlbum || seenYear) {
                    title = title + " (";
                    if (seenArtist) {
                        title = title + artist;
                        if (seenAlbum) {
                            title = title + ", " + album;
                        }
                        if (seenYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (seenAlbum) {
                        title = title + album;
                        if (seenYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (seenYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items get their uri appended after a space, or the uri alone when the
                // text built so far is empty.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " " + audioItem.uri;
                    }
                    else {
                        title = audioItem.uri;
                    }
                }
            }
        }
        // Every path ends up wrapped in the listening_to format string, even when title is "".
        return getString(R.string.listening_to, title);
    }

    /**
     * Finishes a "set as sound" request once storage write access is granted. Kind 1, 2 and 3
     * become sound types 1, 2 and 4 through setAsSound. The kind and track are stored first, so
     * the rationale dialog and onRequestPermissionsResult know what to complete.
     */
    private void trySetSound(int kind, int trackIndex)
    {
        permissionRequest = kind;
        pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage access has to be asked for
        // first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, the user sees the explanation
            // first, and the system request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                switch (which) {
                                    // -2 is the negative button; it and any other button drop the
                                    // pending request.
                                    case -2:
                                    default:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // -1 is the positive button. permissionRequest is the kind
                                    // stored above, so onRequestPermissionsResult can match it.
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio178596.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                }, permissionRequest);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Backing out of the dialog drops the pending request too.
                            public final void onCancel(DialogInterface dialoginterface) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, kind);
        }
        else
        {
            // Permission already granted: the sound is set at once. Kind 3 maps to type 4, the
            // alarm type in soundTypeName.
            switch (kind) {

            case 1:
                setAsSound(trackIndex, 1);
                break;

            case 2:
                setAsSound(trackIndex, 2);
                break;

            case 3:
                setAsSound(trackIndex, 4);
                break;
            }
            // Cleared here because no asynchronous step is waiting for them.
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON file, passing
     * the maximum age along. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours), or 0 in onCreate
     * when track info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.LOAD", null, this, Audio178596_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME", "Audio178596_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the details-dialog fields for a stream. A lookup result that is non-null and not the
     * same object as LookupResult.empty() adds the stream's song title under the item title,
     * separated by a blank line, plus a status block: online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is set and
     * the stream text is empty. Artist, album and year are always blanked, and the description
     * comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem audioItem, LookupResult lookupResult)
    {
        String shoutcast;
        if ((lookupResult != null) && (lookupResult != LookupResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (lookupResult.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + newline + newline + lookupResult.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            String stats = getString(R.string.metadata_status_offline);
            // A status of 0 reads as offline; any other value reads as online.
            if (lookupResult.status != 0)
                stats = getString(R.string.metadata_status_online);
            stats = stats + newline;
            stats = stats + getString(R.string.metadata_current_listeners,
                    lookupResult.currentListeners, lookupResult.uniqueListeners) + newline;
            stats = stats + getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + newline;
            stats = stats + getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + newline;
            shoutcast = stats + getString(R.string.metadata_bitrate, lookupResult.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a stream-info lookup. The in-flight markers are cleared at once, and the dialog switch
     * is posted so it runs on the handler's thread after the current call returns.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog discards the progress dialog entirely, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, lookupResult);
                    // The details dialog always opens at its top; onPrepareDialog reads these
                    // fields when dialog 2 is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE uses the active tint and keeps the current drawable. SEQUENTIAL and any other
     * value reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                imagebutton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, then redraws the indicator, stores the mode
     * under PLAYLIST_MODE, and toasts any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist servicePlaylist = null;

        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the screen's playlist right away.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is shuffled only when its order differs from the screen's. If
                // the screen list was just shuffled and the service's copy already has that same
                // order, it is not shuffled a second time.
                boolean needShuffle = true;
                if (playlist != null)
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                if (needShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = appPreferences();
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * OFF and any unknown value show the plain repeat icon with the inactive tint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            if (repeatMode == Playlist.RepeatMode.OFF)
            {
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
            {
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
            {
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                // This call replaces the filter set on the line above, so the active tint is what
                // shows.
                imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            else {
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service and the screen's playlist, redraws the indicator, stores it
     * under REPEAT_MODE, and toasts any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = appPreferences();
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument (-1 for
     * OK, -2 for Cancel). The cancel listener covers a back press or an outside touch, which runs
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener)
                .setOnCancelListener(oncancellistener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is playing this
     * screen's playlist; otherwise the play button shows.
     */
    private void updatePlayPause(boolean playing)
    {
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isRefreshOnPlayEnabled() {
        return true;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise true when the file at
     * the service's cached path exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * A null uri counts as not different, so no network lookup is made for it.
     */
    private boolean differsFromLastBad(String uri)
    {
        return (uri != null) && !uri.equals(lastBad7Html);
    }

    /**
     * Asks the user to allow modifying system settings. OK opens the platform's write-settings
     * page for this package with request code 50, and onActivityResult then resumes the pending
     * request.
     */
    private void requestWriteSettings(int kind, int trackIndex)
    {
        permissionRequest = kind;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case -2:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            // -1 is the OK button; the pending kind and track stay stored for
                            // onActivityResult.
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev653890.app652487"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.beginUpdate();
                // When the service already holds the screen's current playlist, per matches, only
                // the player state is copied below.
                if (!loadedPlaylist.matches(playlist)) {
                    // A different playlist playing in the service is left untouched; the method
                    // returns before setPlaylist.
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The loaded list's own current index is kept only while it still points at
                    // the item the service reports as current. For example, index 3 survives only
                    // if loadedPlaylist.itemAt(3) is the service's current item.
                    int itemIndex = loadedPlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(loadedPlaylist.itemAt(itemIndex), audioService.getCurrentItem())) {
                        AudioItem itemToFind = audioService.getCurrentItem();
                        // The current item is found in the new list first by item, then by uri; a
                        // track missing from both searches gives -1.
                        if (itemToFind != null) {
                            itemIndex = newPlaylist.indexOf(itemToFind);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(itemToFind.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes over the service's state, so the play and pause buttons stay
                // right after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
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

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Works out the active and inactive tints, then applies them to the player bar. A color of -1
     * means no toolbar color was supplied, so the active tint comes from the text color of the
     * toolbar theme. If that theme attribute is missing as well, the previous activeColor stays.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        int attrId;

        if (toolbarColor != -1)
            activeColor = toolbarColor;
        else
        {
            attrId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if(attrId != 0)
            {
                activeColor = ThemeHelper.getTextColor(ThemeHelper.themedContext(this, attrId));
            }
        }
        // The inactive tint defaults to the active one and becomes the theme's secondary text
        // color when the theme attribute resolves.
        inactiveColor = activeColor;
        attrId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if(attrId != 0){
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.themedContext(this, attrId), activeColor);
        }

        ImageView imageview = findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        imageview = findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        imageview = findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4)
     * sound. External storage must be mounted and the index valid; a live stream is refused, and a
     * ringtone is refused on a device without telephony. Each refusal shows a long toast, and
     * soundTypeName names the type in it. An index of -1 fails isValidIndex and shows the "could
     * not get selected item" error.
     */
    private void setAsSound(int index, int type)
    {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.itemAt(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the type, and
                            // reports back through RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev653890.app652487.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Starts a track through the service. The screen's playlist moves to the index first; the item
     * comes from the adapter, which shows that same playlist. Without an item or a service nothing
     * is started.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // The service is handed this playlist with auto-resume off, then started with the play
            // action and the track index, so it keeps running beyond the binding.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev653890.app652487.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the title view forces refreshPlayerUi to write the new track's title,
            // because it updates the title whenever this reference is null.
            trackTitleView = null;
            // Unbound: the same intent binds the service, and onServiceConnected redraws later.
            // Bound: the player bar is redrawn now.
            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name; only 1, 2 and 4 are valid, and any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String newTitle)
    {
        // The text is stored even when the view is missing, so it survives through the saved
        // bundle.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Rebuilds the playlist from the track resource arrays. A bare playlist carrying the id,
     * stored modes and owner class is placed in the manager as its loaded playlist, then the
     * manager expands the four arrays into it and saves the result to the JSON file. The
     * PLAYLIST_EXPANDED broadcast delivers it and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178596_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178596/playlist_652487_653890_178596";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio178596_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178596_track_files);
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178596_track_titles);
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178596_track_descriptions);
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178596_track_types);
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME", "Audio178596_playlist.json");
        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Shows the current playlist. The first call creates the adapter and later calls swap its
     * playlist. The scroll position stored by savePlaybackState is restored from this activity's
     * own preferences, which are separate from appPreferences.
     */
    private void refreshList()
    {
        SharedPreferences prefs;
        int listIndex;

        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178596));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // A pending autoplay request plays only when the service is stopped, or paused on a
        // different playlist. A paused track of this same playlist is not restarted, but the
        // request is used up either way.
        if(playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())||((audioService.isPaused()) && (!isSamePlaylist)))
                    playTrack(0);
                playFirstTrack = false;
            }
        }
    }

    /**
     * Shared file, opened in mode 0 (MODE_PRIVATE), that holds the PLAYLIST_MODE and REPEAT_MODE
     * entries.
     */
    private SharedPreferences appPreferences() {
        return getSharedPreferences("com.mivorio.dev653890.app652487.AudioActivity", 0);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            // valueOf never returns null and throws on an unknown stored name, so the fallbacks
            // below run only when no preferences object is returned; OFF is the default when
            // nothing is stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            // Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when none is fully visible), plus the
     * playlist's player state and current track. Runs on every pause and before a refresh.
     */
    private void savePlaybackState() {
        if(layoutManager == null)
            return;
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(itemIndex == RecyclerView.NO_POSITION)
            itemIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", itemIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Central test of whether the service is playing this screen's playlist; most player-bar
     * updates and broadcasts are ignored when it fails.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime check for this permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canModify = true;

        if (Build.VERSION.SDK_INT >= 23)
            canModify = Settings.System.canWrite(this);

        return canModify;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules the
     * ringtone out.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startProgress() {
        boolean startNow = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startNow = false;
        }
        startProgressWhenReady = startNow;
    }

    /**
     * Also clears any remembered request, so a menu built later does not show a stale spinner.
     */
    private void stopProgress() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again, because onStop
     * drops the reference.
     */
    void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Not playing this playlist: the bar is disabled and zeroed, the title shows "no
            // track", blinking stops, and the list is redrawn.
            if(audioService == null || ! isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Time fields are read only once the service is prepared; until then the bar sits
                // at 0.
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the "no track"
                    // text is showing, so a title set by broadcasts is kept.
                    if(trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getTitle());
                    int currentPos = audioService.getPosition();
                    String sPos;
                    // Position or duration -1 means unknown and is shown as "0:00".
                    if(currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        sPos = TimeFormatter.format(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        sPos = "0:00";
                    }
                    setCurrentTime(sPos);
                    int totalTime = audioService.getDuration();
                    String sTotal;
                    if(totalTime != -1)
                        sTotal = TimeFormatter.format(totalTime);
                    else
                        sTotal = "0:00";
                    setTotalTime(sTotal);
                    // The one-second updater is started only while playing; it stops reposting
                    // itself once playback ends.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user seek, and only when this playlist is playing; the
                    // time label follows the thumb either way.
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the current playlist in the manager as its loaded playlist, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.action.SAVE", null, this, Audio178596_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.FILENAME", "Audio178596_playlist.json");
        Audio178596_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    void stopBlinking() {
        // The label is made visible again so a track that stops mid-blink does not leave the time
        // hidden.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A finished file lookup: its in-flight markers are cleared, as showTrackInfo does for a
     * stream, and the details dialog opens at its top.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * Starts a fresh CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio178596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used by requestWriteSettings. If access was granted, the stored request
        // goes on through trySetSound, which may still ask for storage access; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    trySetSound(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player-bar buttons. Play hands the playlist to the service and starts its
     * current track (track 0 without a playlist); pause and stop send the matching service
     * actions.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                // A playlist with no current track passes -1 here.
                intent.putExtra("com.mivorio.dev653890.app652487.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service while it plays this playlist. Otherwise only the
            // list's current index moves and the list redraws, with no playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // toast. For example, a stored ONE_TRACK becomes ALL_TRACKS.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is not a track position, so the item is passed up to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 records the item and opens the progress dialog; onPrepareDialog for dialog 3
        // then starts the lookup for gettingTrackInfo.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 need the write-settings permission first, then storage access
                // through trySetSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        trySetSound(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                // Share sends the track's text as plain text through the platform chooser; empty
                // text falls back to the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads into the cache and plays when done. The play intent names the
            // track, playlist id, playlist-manager prefix and title, and carries a pending intent
            // that reloads the playlist file. Without a bound cache service, the download goes to
            // AudioCacheService as an intent instead.
            case 11:
                // Download the track into the cache and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). A reused
                        // code with the same intent would return the earlier PendingIntent and its
                        // old extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev653890.app652487.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev653890.app652487.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYLIST_MANAGER_PREFIX", Audio178596_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev653890.app652487.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio178596_PlaylistManager.createLoadIntent(this, "Audio178596_playlist.json");
                        playIntent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev653890.app652487.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev653890.app652487.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Group 12 downloads only, through the bound cache service or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev653890.app652487.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev653890.app652487.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download; it needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop, only when the track is the current one of this
            // playlist in the service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 rewinds to the start. The current track is seeked to 0 and its stored
            // progress cleared; any other track only has its stored progress cleared. The list
            // then redraws.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev653890.app652487.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev653890.app652487.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                // Other groups go to the base class. A disabled group 1 to 4, or any case that
                // fell through, is still consumed by the final return true.
                if (groupId < 1 || groupId > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen, restores saved state, and starts the playlist on one of three paths:
        // building it from the resources, loading it through the manager, or waiting on a manager
        // job already running.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio178596_activity_title);
        // The music-controls stub becomes the player bar; with the -1 inflated id the inflated
        // layout keeps its own id, and a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }
        // Track info counts as pending when the details dialog was showing or a lookup was in
        // flight; either way loadPlaylist gets a zero age below.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = bundle.getString("LastBad7Html");
            gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstTrack = false;
        // Starts a playlist job only when the manager is not already loading or expanding, so a
        // recreated screen waits for the running job's broadcast.
        if (!Audio178596_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178596_track_types, R.array.Audio178596_track_files);
            // Expandable playlists are loaded from the saved file, and the refresh action appears.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A plain playlist is built straight from the four resource arrays with the stored
                // modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178596/playlist_652487_653890_178596";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio178596_track_files,
                        R.array.Audio178596_track_titles, R.array.Audio178596_track_descriptions,
                        R.array.Audio178596_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // With a job already running, a fresh start still works out whether the playlist is
            // expandable, and shows progress while expanding.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178596_track_types, R.array.Audio178596_track_files);
            }
            if (Audio178596_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar color yet, so the tints come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details; its inflated view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK and
        // cancel both mark it as no longer showing.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Dialog 3 is the indeterminate "getting track info" spinner. Cancelling it cancels
            // the running lookup, clears the in-flight item and removes the dialog, but only when
            // a task is present.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // A paused track's blinking ends with the screen, so its ticks hold the activity no longer.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat menu entries need a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the prepared service's title, skipping the "no track" text, and
            // appends the uri of a remote current item. Otherwise it uses the playlist's current
            // item through nowPlayingText, and with neither it falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.currentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode but are reported unhandled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is consumed even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state every time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the view is laid out, restoring
                            // the offset saved across recreation.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the lookup starts here. Streams with a uri other than lastBad7Html get
            // a MetadataTask; the others show empty stream info at once.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (differsFromLastBad(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        MetadataTask shoutcastTask = new MetadataTask(new Audio178596_LookupListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, LookupResult.empty());
                    return;
                }
                // Files are read through a tags listener: bundled assets through an asset file
                // descriptor, anything else by uri through RemoteTrackInfoTask.
                gettingTrackInfo = audioItem;
                CompletionListener listener = new Audio178596_TagsListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackTask assetTask = new AssetTrackTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // Until a recreated screen has its playlist back, the screen's own folder
                        // is used.
                        String folder = playlist != null ? playlist.folder : "Audio178596";
                        // For example, folder "Audio178596" and uri "a.mp3" give
                        // "Audio178596/a.mp3"; a null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio178596_NoTagsRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(audioItem.uri);
                return;
            }
            // Nothing to look up, so the progress dialog is dismissed and the failure reported. The
            // removal is posted instead of done while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Audio178596_NoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the kinds passed by trySetSound and map to sound types 1, 2 and 4. A
        // denied or empty result sets nothing, and any other code goes to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped whatever the outcome.
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
        // a fresh expansion; SAVED reloads the file with the 24-hour age.
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio178596_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service once per start cycle, binds the cache service, registers the
        // four receivers, and redraws the player bar. Until the connection arrives, the bar shows
        // its reset state.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindPending) {
            bindPending = true;
            // The START action with player type 0 is the binding intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev653890.app652487.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a repeated onStart never
        // registers it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app652487.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653890.app652487.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app652487.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653890.app652487.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app652487.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev653890.app652487.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev653890.app652487.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistIsExpandable && !Audio178596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending is cleared only here, so it stays set from the bind on: a bind still in flight,
        // or one whose service disconnected and cleared audioBound, is released as well.
        if (audioBound || bindPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Dropped views are looked up again on the next start; stopping the progress also clears
        // any remembered request.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the player bar keeps its background; the
        // text color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's records with the screen's playlist, then
     * redraws the list when anything changed. The loop checks isCancelled before each track, so
     * cancel(true) from startCacheSync or onStop ends it between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio178596 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            boolean anyChanges = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once per pass.
                boolean isCachingEnabled = CacheSettings.keepOfflineCopies();
                boolean isDownloadAllowed = CacheSettings.autoQueueDownloads();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // track when finding the playing entry below.
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistTrackCount = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < playlistTrackCount && !isCancelled()) {
                        AudioItem playlistTrack = activity.playlist.itemAt(trackIndex);
                        if (playlistTrack != null) {
                            String playlistTrackUrl = playlistTrack.uri;
                            boolean currentlyPlayingTrack = playlistTrack.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(playlistTrackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistTrackUrl);
                                // An entry marked cached loses that mark when offline copies are
                                // off or its file is gone.
                                if (cacheItem.cached) {
                                    if (!(isCachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(playlistTrackUrl, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(playlistTrackUrl, true);
                                    } else {
                                        activity.cacheService.setState(playlistTrackUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when auto-queued downloads are
                                // allowed, unless the track is a live stream or not cacheable.
                                if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isCacheable() && !playlistTrack.source.isLiveStream()) {
                                        activity.cacheService.download(playlistTrack.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // one now playing in this playlist becomes STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !currentlyPlayingTrack) {
                                            activity.cacheService.setState(playlistTrackUrl, CacheItem.CacheState.STOPPED);
                                            anyChanges = true;
                                        }
                                    }
                                }
                            }
                            // The playing track of this playlist is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused.
                            if (playingPlaylist) {
                                if (currentlyPlayingTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(playlistTrackUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(playlistTrackUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        anyChanges = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(playlistTrackUrl, CacheItem.CacheState.PAUSED);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                        trackIndex++;
                    }
                } else {
                    // Without an audio service, only the cached-file checks run.
                    int playlistTrackCount = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < playlistTrackCount && !isCancelled()) {
                        AudioItem playlistTrack = activity.playlist.itemAt(trackIndex);
                        if (playlistTrack != null) {
                            String playlistTrackUrl = playlistTrack.uri;
                            if (activity.cacheService.isTracked(playlistTrackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(playlistTrackUrl);
                                if (cacheItem.cached) {
                                    if (!(isCachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(playlistTrackUrl, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(playlistTrackUrl, true);
                                    } else {
                                        activity.cacheService.setState(playlistTrackUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                }
            }
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean databaseChanges) {
            // The list redraws only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && databaseChanges.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
            startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState audioState;
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653890.app652487.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653890.app652487.extra.PLAYER_TYPE", 0);
                // valueOf throws on an unknown or missing state name.
                audioState = AudioService.PlayerState.valueOf(state);

                switch (audioState) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // zeroes the time.
                    case Preparing:
                        if (Audio178596.this.audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (Audio178596.this.seekBar != null) {
                            Audio178596.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar, shows play, stops blinking, and blanks the title
                    // unless it is the "no track" text.
                    case Stopped:
                        if (Audio178596.this.seekBar == null) {
                            Audio178596.this.seekBar = findViewById(R.id.seekbar);
                        }
                        if (Audio178596.this.seekBar != null) {
                            Audio178596.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlinking();
                        if (Audio178596.this.statusText != null && !Audio178596.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player bar, which also starts the one-second
                    // updater.
                    case Playing:
                        isRefreshOnPlayEnabled();
                        refreshPlayerUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPause(false);
                        if (Audio178596.this.blinkTimer != null) {
                            Audio178596.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio178596.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653890.app652487.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Audio178596.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev653890.app652487.extra.SEEK_POSITION", 0);
                    Audio178596.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev653890.app652487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped and a real title is
                // showing, new text blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio178596.this.audioService != null && Audio178596.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio178596.this.statusText != null && !Audio178596.this.statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev653890.app652487.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev653890.app652487.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            boolean selectedIsSame;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            if ("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced. A service without a playlist counts
                // as the same; with no service it stays false, so the setPlaylist call below is
                // reached only with a service present.
                selectedIsSame = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        selectedIsSame = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                    else {
                        selectedIsSame = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178596_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved back to its file right away.
                    savePlaylist();
                    if (selectedIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isRefreshOnPlayEnabled();
                    refreshPlayerUi();
                    isLoggingEnabled();
                    // A paused track of this playlist blinks, as after a fresh connect.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheSyncEnabled();
                    startCacheSync();
                }
                return;
            }
            else if ("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist, without saving, and the refresh spinner
                // stops at the end.
                selectedIsSame = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        selectedIsSame = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                    else {
                        selectedIsSame = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178596_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (selectedIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                    startCacheSync();
                }
                stopProgress();
                return;
            }
            else if ("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.mivorio.dev653890.app652487.Audio178596.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error stops the spinner; saving and loading errors are
                // ignored.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev653890.app652487.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopProgress();
                            return;
                        default:
                            return;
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
                return;
            } else if ("com.mivorio.dev653890.app652487.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
