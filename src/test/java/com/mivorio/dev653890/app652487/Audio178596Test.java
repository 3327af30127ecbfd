/*
 * Robolectric tests of the Audio178596 screen, built from static helpers. openFromLauncher binds
 * live AudioService and AudioCacheService instances and opens a screen from a launcher row. Every
 * controller is registered through open, so tearDown closes them all in reverse order. runManager
 * runs a playlist manager IntentService inline. pauseBlinksUntilClosed and tagsShowAfterRecreation
 * act on whichever screen was opened last, and server holds the M3U server between serveM3u and
 * closeAll.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio178596Test {
    static final String P = "com.mivorio.dev653890.app652487.";
    /**
     * Static so the static helpers share the instance that openFromLauncher created.
     */
    static AudioService audio;
    /** What openFromLauncher started; closed after each test, so later test classes do not hear from it. */
    static final List<ComponentController<?, ?>> toClose = new ArrayList<>();
    static HttpServer server;

    @Before
    public void setUp() {
        // Asset descriptors are named by offset, so metadata registered for an asset matches the
        // source the app opens; every media source reports 1000 ms and prepares at once.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        closeAll();
    }

    static <C extends ComponentController<C, ?>> C open(C controller) {
        // Returns the same controller so calls can chain on it.
        toClose.add(controller);
        return controller;
    }

    static void closeAll() {
        // Reverse order closes the screen before the launcher and the services it is bound to.
        for (int i = toClose.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> c = toClose.remove(i);
            // close takes an activity through its whole lifecycle; services only need destroy.
            if (c instanceof ActivityController) {
                ((ActivityController<?>) c).close();
            } else {
                c.destroy();
            }
        }
        // The screens selected the shared cache index, which stays in the static registry.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        if (server != null) {
            // Stopped and cleared so the next serveM3u can bind port 8000 again.
            server.stop(0);
            server = null;
        }
    }

    /** Serves the M3U list that the track arrays name on 127.0.0.1:8000, until closeAll. */
    static void serveM3u() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", ex -> {
            // Every path gets the same one-entry list, whose Extra stream becomes the fifth row.
            byte[] body = "#EXTINF:-1,Extra stream\nextra\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /** Hands the manager the intents started so far, and those its broadcasts start, as its worker would. */
    static void runManager(Class<? extends IntentService> manager) throws Exception {
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Intents for other services are taken and dropped; idling after each lets a broadcast
        // start more intents, which the loop then takes.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            if (manager.getName().equals(i.getComponent().getClassName())) {
                // onHandleIntent is protected, hence the reflection; it runs synchronously on a
                // new instance for each intent.
                handle.invoke(Robolectric.buildService(manager, i).create().get(), i);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The two services bind as on a device; then the launcher's row is tapped and its screen started. */
    static <T extends Activity> T openFromLauncher(int row, Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, AudioService.class);
        audio = open(Robolectric.buildService(AudioService.class, start).create()).get();
        // Any bind to AudioService gets this binder, while the cache binding answers only an
        // intent equal to cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        AudioCacheService acs = open(Robolectric.buildService(AudioCacheService.class, cache).create()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), acs.onBind(cache));
        LauncherActivity launcher = open(Robolectric.buildActivity(LauncherActivity.class).setup()).get();
        // performItemClick needs no view here; the row position picks the screen, which is checked
        // by class name.
        launcher.getListView().performItemClick(null, row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        T activity = open(Robolectric.buildActivity(screen, opened).setup()).get();
        idle();
        return activity;
    }

    /** Taps the row as a user does and hands the PLAY intent it sends to the service. */
    static void tapAndPlay(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480 by 800 measure and layout creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click must start a PLAY intent carrying its own position as TRACK_INDEX.
        Intent play = startedService(P + "audio.action.PLAY");
        assertEquals(row, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        idle();
    }

    /**
     * The pause button pauses the playing track and the time display blinks; once the screen
     * last opened is closed, it blinks no more.
     */
    static void pauseBlinksUntilClosed() {
        // openFromLauncher registers the screen last, so the last entry in the list is its
        // controller.
        ActivityController<?> controller = (ActivityController<?>) toClose.get(toClose.size() - 1);
        Activity screen = controller.get();
        screen.findViewById(R.id.pause).performClick();
        // The click's PAUSE intent is handed to the service by hand, since no drain runs here.
        audio.onStartCommand(startedService(P + "audio.action.PAUSE"), 0, 1);
        idle();
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        // Taken off toClose first so closeAll does not close it again.
        toClose.remove(controller);
        controller.pause().stop().destroy();
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After destroy, the visibility no longer changes.
        assertEquals(shown, time.getVisibility());
    }

    static Intent startedService(String action) {
        Intent intent;
        // Started intents with other actions are skipped and lost; assertNotNull fails with the
        // action as its message when none matches.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull(action, intent);
        return intent;
    }

    static void menu(Activity screen, int group, int position) {
        // Only the item's id and group reach onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String closedPortUrl(String path) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        // Binding port 0 takes a free port; after close nothing listens there, so a request to it
        // is refused unless another socket takes the port first.
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /** No saved copy: the manager's LOAD fails, so the screen expands its arrays, with the listed track. */
    @Test
    public void opensFromTheLauncherAndPlaysTheTappedTrack() throws Exception {
        serveM3u();
        // Launcher row 3 opens Audio178596.
        Audio178596 screen = openFromLauncher(3, Audio178596.class);
        runManager(Audio178596_PlaylistManager.class);
        // Four tracks from the arrays plus the served M3U entry make five rows.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        tapAndPlay(screen, 1);
        assertEquals("High tone D", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        pauseBlinksUntilClosed();
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() throws Exception {
        serveM3u();
        Audio178596 screen = openFromLauncher(3, Audio178596.class);
        runManager(Audio178596_PlaylistManager.class);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item shows a progress bar until the manager's next run finishes and the list
        // is expanded.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        runManager(Audio178596_PlaylistManager.class);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio178596_PlaylistManager.getStatus(screen));
    }

    /**
     * A file that cannot be opened shows the item's own title and text; a stream whose status page
     * cannot be had shows its title, and is not asked again.
     */
    @Test
    public void trackInfoFailures() throws Exception {
        Audio178596 screen = openFromLauncher(3, Audio178596.class);
        // A URL on a closed port leaves the live stream's status page unobtainable.
        String live = closedPortUrl("/live");
        // A two-track playlist: gone.wav, an asset that cannot be opened under Audio178596/t, and
        // the live URL marked as a stream.
        Audio178596_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio178596/t", null)
                .expand(new String[] {"gone.wav", live}, new String[] {"Gone", "Live"},
                        new String[] {"Missing file", ""}, new String[] {"asset", "stream"}).build());
        // The PLAYLIST_LOADED broadcast makes the screen take the playlist set above.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(P + "Audio178596.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();

        // Info for the first track: its asset fails to open, so no artist row shows.
        menu(screen, 6, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals("Missing file", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        menu(screen, 6, 1);
        // The status fetch runs off the main thread over a real socket, so the test polls for up
        // to 20 s for lastBad7Html, idling between checks.
        for (long end = System.currentTimeMillis() + 20000; screen.lastBad7Html == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        idle();
        assertEquals(live, screen.lastBad7Html);
        assertEquals("Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        // Asking again starts no task, since the stream's URL is remembered as failed.
        menu(screen, 6, 1);
        assertNull(screen.trackInfoTask);
    }

    /**
     * Turning the screen while an asset's tags are read: the recreated screen reads them again
     * from its own folder before its playlist is back, and shows them.
     */
    @Test
    public void recreationWhileTagsAreReadShowsThem() throws Exception {
        serveM3u();
        Audio178596 screen = openFromLauncher(3, Audio178596.class);
        runManager(Audio178596_PlaylistManager.class);
        // Audio178596 is this screen's asset folder, and Low tone D is its first track.
        tagsShowAfterRecreation(screen, "Audio178596", "Low tone D");
    }

    /** Asks for the first track's info on the screen last opened and turns it while its tags are read. */
    static void tagsShowAfterRecreation(Activity screen, String folder, String title) throws Exception {
        // The descriptor is closed once the metadata is registered under its offset-based source.
        try (AssetFileDescriptor fd = screen.getAssets().openFd(folder + "/low.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        }
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held, so the lookup has not run when the last-opened screen is
        // recreated below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu(screen, 6, 0);
        ((ActivityController<?>) toClose.get(toClose.size() - 1)).recreate();
        // Run over a copy, since a task may queue more work into held.
        for (Runnable task : new ArrayList<>(held)) {
            task.run();
        }
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The showing dialog belongs to the recreated screen and carries the tags it read from its
        // own folder.
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
    }
}
