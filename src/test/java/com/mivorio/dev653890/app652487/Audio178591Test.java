/*
 * Robolectric tests of the Audio178591 screen against its real services. setUp serves the
 * playlist's M3U list, remote file and stream status page from a local HttpServer, and binds the
 * screen to live AudioService and AudioCacheService instances. drain plays the part of the
 * platform: it hands started intents to those services or runs the listed IntentServices inline.
 * Tests open the screen through the launcher, act on rows, buttons and menus, and check the
 * services, dialogs and results; tearDown clears the static registries that would leak into the
 * next test.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio178591Test {
    static final String P = "com.mivorio.dev653890.app652487.";
    /**
     * The remote track that the track arrays name; the local server answers it with a short body
     * typed as audio/wav.
     */
    static final String REMOTE = "http://127.0.0.1:8000/Audio178591/remote.wav";
    /**
     * IntentServices that drain runs inline, by short class name; any other started service is
     * returned instead.
     */
    static final List<String> RUN = Arrays.asList("Audio178591_PlaylistManager", "FileDownloader",
            "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");
    /**
     * Counts requests for the stream's status page, so a test can prove that a failed lookup was
     * not repeated.
     */
    final AtomicInteger statusPages = new AtomicInteger();
    Application app;
    HttpServer server;
    /**
     * Volatile because the server thread reads it while a test may have set it on the test thread.
     * Its comma-separated fields hold the 5 and 4 that the track-info test expects in the
     * listeners line, and the title Song A.
     */
    volatile String statusPage = "<html><body>5,1,9,100,4,128,Song A</body></html>";
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Audio178591> controller;
    Audio178591 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs at once on the thread that executes it; results still post to the
        // main looper and arrive on idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset file descriptor becomes a source named by its offset, so metadata registered
        // for an asset's DataSource matches the source the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every media source reports a 1000 ms duration and no preparation delay, so playback
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The current playlist is static and would otherwise carry over from a previous test.
        Audio178591_PlaylistManager.setCurrentPlaylist(null);
        // The track arrays name 127.0.0.1:8000 for the M3U list, the remote file and the stream.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/7.html")) statusPages.incrementAndGet();
            // Three answers: the status page for /7.html, a one-entry M3U list whose Extra stream
            // becomes the fifth row, and a short body for anything else.
            byte[] body = (path.equals("/7.html") ? statusPage
                    : path.endsWith(".m3u") ? "#EXTINF:-1,Extra stream\nextra\n" : "RIFF").getBytes("UTF-8");
            // Only .wav paths are typed as audio.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/plain");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The platform's binding: the screen gets the services' real binders.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // Binding answers only an intent equal to start, so the screen must bind with the same
        // action and component.
        audio = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    @After
    public void tearDown() {
        // Registries outlive a test: the screen's receivers and the cache indexes are cleared.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio178591_cache.dat", null);
        Audio178591_PlaylistManager.setCurrentPlaylist(null);
        // Stopped at once so the next test can bind port 8000 again.
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far as the platform would; returns the intents of the others. */
    List<Intent> drain() throws Exception {
        List<Intent> others = new ArrayList<>();
        idle();
        // Intents are taken in start order; idling after each lets the broadcasts it caused start
        // further services, which the same loop then takes.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The short class name starts with a dot, which substring drops.
            String name = i.getComponent().getShortClassName().substring(1);
            if (name.equals("AudioService")) {
                // Handed to the same instance whose binder the screen holds, so the state it sets
                // is what the tests read through audio.
                audio.onStartCommand(i, 0, 1);
            } else if (RUN.contains(name)) {
                Class<? extends IntentService> type = Class.forName(P + name).asSubclass(IntentService.class);
                // onHandleIntent is protected, so reflection calls it synchronously on a freshly
                // created service instead of on the IntentService worker.
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type, i).create().get(), i);
            } else {
                // Services not run here, such as SetRingtoneService, are returned for the test to
                // inspect.
                others.add(i);
            }
        }
        return others;
    }

    /** Opens the screen from the launcher and lets its first load and expand run. */
    void open() throws Exception {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = ((LauncherActivity) launcher).getListView();
        // The launcher's first row must carry this screen's title, and clicking it starts the
        // screen with the launcher's intent.
        assertEquals(app.getString(R.string.Audio178591_activity_title), list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        controller = Robolectric.buildActivity(Audio178591.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        drain();
    }

    View row(int position) {
        idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row as the platform builds its context menu, then picks the titled item. */
    void pick(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu through the row's own context-menu code, so the items
        // are the ones a long press would show.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their visible title, so a renamed string makes this throw
            // below.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    Menu optionsMenu() {
        // Advances the main clock 100 ms before the toolbar menu is read, so work posted with a
        // short delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, so assertNull means the dialog hides that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void launcherOpensTheScreenAndUpGoesBack() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio178591_activity_title), screen.getTitle().toString());
        // Up starts the launcher and finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowTheTracksWithTheExpandedList() throws Exception {
        open();
        List<String> titles = new ArrayList<>();
        // row returns null past the last laid-out child, which ends the loop.
        for (int i = 0; row(i) != null; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Low tone A", "High tone A", "Remote tone A", "Live stream A",
                "Extra stream"), titles);
        // Four tracks come from the arrays and one from the served M3U list.
        assertEquals(5, audio.getPlaylist().size());
    }

    @Test
    public void tappingARowPlaysAndTheButtonsPauseAndSkip() throws Exception {
        open();
        row(0).performClick();
        // The row click sends a PLAY intent; drain hands it to the service before the state is
        // read.
        drain();
        assertEquals("Low tone A", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Low tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        drain();
        assertEquals("High tone A", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aPausedTracksTimeBlinksUntilTheScreenIsClosed() throws Exception {
        open();
        row(0).performClick();
        drain();
        screen.findViewById(R.id.pause).performClick();
        drain();
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // After 500 ms the paused time's visibility has changed.
        assertNotEquals(shown, time.getVisibility());
        // Once destroyed, the screen stops toggling; controller is cleared so tearDown does not
        // destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenu() throws Exception {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two presses of the repeat indicator take it to repeating all tracks, as the toast
        // confirms.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.repeat_mode_off, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // The menu choices are saved by enum name in the AudioActivity preferences file.
        assertEquals("OFF SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", "") + " " + app.getSharedPreferences(P + "AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() throws Exception {
        open();
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Until the manager has run, the refresh item shows a progress bar; drain runs the manager
        // and the bar goes away.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        drain();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio178591_PlaylistManager.readStatus(screen));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        open();
        AssetFileDescriptor fd = app.getAssets().openFd("Audio178591/low.wav");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Metadata is keyed by the asset's offset-based source, so reading row 0's asset returns
        // artist Ann.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        pick(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));
        ok(info);

        // Row 3 is the live stream; its info fetches /7.html from the local server and shows Song
        // A below the title.
        pick(3, R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live stream A\n\nSong A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotLookedUpAgain() throws Exception {
        // A body that is not a status page makes the lookup fail.
        statusPage = "down";
        open();
        for (int i = 0; i < 2; i++) {
            pick(3, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live stream A", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            ok(info);
        }
        // Two info requests but one fetch: the failure was remembered.
        assertEquals(1, statusPages.get());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenStartsTheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings access denied, the screen first asks for it in a dialog whose OK
        // opens the system settings page.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        pick(0, R.string.audio_context_menu_ringtone);
        ok(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access allowed moves on to the storage permission; nothing
        // is started yet.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        assertTrue(drain().isEmpty());

        shadowOf(app).grantPermissions(storage);
        // With storage granted, the screen starts SetRingtoneService, which drain returns since it
        // is not in RUN; type 1 is RingtoneManager.TYPE_RINGTONE.
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = drain().get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Low tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio178591", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // A live stream cannot become a ringtone: there is only a toast, and no service is
        // started.
        pick(3, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(drain().isEmpty());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();
        pick(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a space and the remote URL, placed in listening_to.
        assertEquals(app.getString(R.string.listening_to, "Remote tone A " + REMOTE),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsTheCacheSyncMarksThePlayedTrackAndDeleteStaysOffered() throws Exception {
        open();
        // The download runs through drain's inline services and leaves the file in the cache
        // folder.
        pick(2, R.string.audio_context_menu_download);
        drain();
        // The cache index is keyed by the track's URL.
        CacheItem item = cache.getCacheItem(REMOTE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getCachedFilePath(item.fileName));
        assertTrue(file.exists());

        row(2).performClick();
        drain();
        // The screen is recreated after the cached copy starts playing; the next drain runs the
        // new screen's reload.
        screen = controller.recreate().get();
        drain();
        // The kept copy plays, and its item holds that play state.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(REMOTE).state);
        pick(2, R.string.audio_context_menu_delete_cached);
        drain();
        // Deleting removes both the file and the index entry.
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void recreationKeepsTheInfoDialog() throws Exception {
        open();
        pick(1, R.string.audio_context_menu_track_info);
        Dialog before = ShadowDialog.getLatestDialog();
        assertEquals("High tone A", text(before, R.id.title_text));
        controller.recreate();
        idle();
        // The recreated screen shows a dialog of its own; the old screen's is gone.
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(info != before && info.isShowing());
        assertEquals("High tone A", text(info, R.id.title_text));
        assertEquals("Half a second at 660 Hz", text(info, R.id.description_text));
        ok(info);
        screen = controller.get();
        drain();

        // A lookup still running is started again by the recreated screen, before its playlist
        // is back, and its tags are shown.
        AssetFileDescriptor fd = app.getAssets().openFd("Audio178591/low.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        List<Runnable> held = new ArrayList<>();
        // Later AsyncTask work is held instead of run, so the lookup is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(0, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        // A copy is iterated because running a task may queue more work into held.
        for (Runnable task : new ArrayList<>(held)) {
            task.run();
        }
        idle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
    }
}
