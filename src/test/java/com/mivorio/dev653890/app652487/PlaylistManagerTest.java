/*
 * Runs the screens' playlist managers directly: each intent goes to onHandleIntent on the test
 * thread, and idling the main looper delivers the local broadcasts to a receiver that records them
 * in order. Outcomes are checked three ways: by the last broadcasts' action suffix and STATUS
 * extra, by the STATUS string each manager keeps in its shared preferences, and by the static
 * playlist read through reflection. A fixed-port HttpServer serves one M3U list for every
 * expansion. The latches and the block flag let a test hold a fetch open until a CANCEL arrives
 * from another thread.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action, extra and preference name the managers use.
     */
    private static final String P = "com.mivorio.dev653890.app652487.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Two entries: a relative file that is resolved against the list's URL, and an entry with
     * duration -1 that names a live stream.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:2,Listed tone\ntone.wav\n#EXTINF:-1,Listed stream\nhttp://127.0.0.1:8000/live\n";

    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down when a held request reaches the server, which tells the test that the fetch is
     * underway.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    /**
     * Lets a held request go on; tearDown counts it down as well, so no handler thread is left
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile, because it is written on the test thread and read on the server's handler threads.
     */
    private volatile boolean block;
    private Context ctx;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Test classes share one sandbox: screens other classes left open still listen on the old
        // broadcast manager, and their AudioService would take the playlists loaded here.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        Robolectric.buildService(AudioService.class).create().destroy();
        // The arrays' M3U lists live on 127.0.0.1:8000; "block" holds a request until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // A pool instead of the default executor, so a held request does not occupy the dispatcher
        // thread and stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            if (block) {
                reached.countDown();
                try {
                    // The wait is bounded, so a request that is never released is still answered
                    // after ten seconds.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = M3U.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a held handler thread finishes instead of waiting out its
        // timeout.
        release.countDown();
        server.stop(0);
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // One filter holds all five outcome actions for that screen, so broadcasts of other
            // screens are not recorded.
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the DEFAULT category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the result of the first declared method of cls whose name is any of the given names.
     * Overloads are not told apart, inherited methods are not searched, and a null target calls a
     * static method. The list of names covers managers whose playlist accessors have different
     * names.
     */
    private static Object call(Class<?> cls, Object target, String[] names, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            for (String name : names) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(names[0]);
    }

    /** Hands the intent to the manager as its worker thread would, then delivers the broadcasts. */
    private void handle(IntentService manager, Intent intent) throws Exception {
        // Runs synchronously on the test thread, so the work is finished before the looper is
        // idled.
        call(manager.getClass(), manager, new String[] {"onHandleIntent"}, intent);
        // Local broadcasts reach receivers only through the main looper, so without idling nothing
        // would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(Class<?> cls, String screen, String action) {
        // The file name is the screen id plus "_playlist.json", the same file the LOAD tests write
        // and read.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, ctx, cls)
                .putExtra(X + "FILENAME", screen + "_playlist.json");
    }

    private String lastBroadcast() {
        return broadcast(0);
    }

    /**
     * Counts from the end, 0 being the latest. An action ending in ".PLAYLIST_SAVED" with no
     * status extra gives "PLAYLIST_SAVED null".
     */
    private String broadcast(int fromEnd) {
        Intent last = received.get(received.size() - 1 - fromEnd);
        String action = last.getAction();
        return action.substring(action.lastIndexOf('.') + 1) + " " + last.getStringExtra(X + "STATUS");
    }

    private String status(String screen) {
        // Mode 0 is MODE_PRIVATE; null means the manager never wrote a status.
        return ctx.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** As the screens' expandPlaylist: an empty playlist with the screen's id, then EXPAND and save. */
    private Intent expandIntent(Class<?> cls, String screen) throws Exception {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(ctx);
        // For "Audio178591", substring(5) gives "178591", so the id is
        // "Audio178591/playlist_652487_653890_178591".
        pe.id = screen + "/playlist_652487_653890_" + screen.substring(5);
        pe.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Sets the manager's static playlist through whichever setter the class declares, with no
        // instance needed.
        call(cls, null, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, pe.build());
        Intent intent = intent(cls, screen, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String a : new String[] {"files", "titles", "descriptions", "types"}) {
            // "types" maps to TRACK_TYPES and the others to their uppercase names, for example
            // FILES_RES_ID from the array Audio178591_track_files; getIdentifier gives 0 for a
            // missing array.
            String extra = a.equals("types") ? "TRACK_TYPES" : a.toUpperCase();
            intent.putExtra(X + extra + "_RES_ID", ctx.getResources().getIdentifier(screen + "_track_" + a, "array", ctx.getPackageName()));
        }
        return intent;
    }

    @Test
    public void loadTellsFreshStaleAndMissingFiles() throws Exception {
        listen("Audio178591");
        IntentService manager = Robolectric.buildService(Audio178591_PlaylistManager.class).create().get();
        // The age limit is one day: 86,400,000 ms.
        Intent load = intent(Audio178591_PlaylistManager.class, "Audio178591", "LOAD")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);

        handle(manager, load);
        // No file has been saved yet, so the load reports NOT_FOUND in both the broadcast and the
        // preferences.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals("NOT_FOUND", status("Audio178591"));

        Playlist saved = new Playlist.PlaylistExpander("Audio178591/p", null)
                .expand(new String[] {"low.wav"}, new String[] {"Low"}, new String[] {"d"}, new String[] {"asset"}).build();
        // The file is written where the manager's LOAD looks, under the same name the intent
        // carries.
        new Playlist.PlaylistFileHandler(saved).save(ctx, "Audio178591_playlist.json");
        handle(manager, load);
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals("Audio178591/p", received.get(received.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("FRESH", status("Audio178591"));
        // The loaded static playlist must have the saved track order, which shows the load
        // replaced it.
        assertTrue(saved.hasSameOrder(Audio178591_PlaylistManager.getCurrentPlaylist()));

        // Saved two days ago: stale for a one-day limit, accepted by the screens' load intent.
        File file = ctx.getFileStreamPath("Audio178591_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 2 × 86,400,000 = 172,800,000 ms old, twice the one-day limit, so the next load is STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileWriter w = new FileWriter(file)) {
            w.write(json.toString());
        }
        handle(manager, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        assertEquals("STALE", status("Audio178591"));
        handle(manager, Audio178591_PlaylistManager.createLoadIntent(ctx, "Audio178591_playlist.json"));
        assertEquals("FRESH", status("Audio178591"));
    }

    @Test
    public void everyManagerExpandsSavesLoadsBackAndCancels() throws Exception {
        Class<?>[] managers = {Audio178591_PlaylistManager.class, Audio178593_PlaylistManager.class,
                Audio178595_PlaylistManager.class, Audio178596_PlaylistManager.class,
                Audio178598_PlaylistManager.class, Audio178600_PlaylistManager.class};
        for (Class<?> cls : managers) {
            // The first 11 characters of a manager's class name are the screen id, for example
            // "Audio178591".
            String screen = cls.getSimpleName().substring(0, 11);
            listen(screen);
            @SuppressWarnings("unchecked")
            IntentService manager = Robolectric.buildService((Class<IntentService>) cls).create().get();
            // A service playing the playlist takes the expanded one.
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            Intent expand = expandIntent(cls, screen);
            // The service is given the pre-expansion playlist, so the identity check below shows
            // that the manager handed it the expanded one.
            audio.get().setPlaylist((Playlist) call(cls, null, new String[] {"getCurrentPlaylist", "getLoadedPlaylist"}));
            handle(manager, expand);
            // With a save requested, the expansion broadcast comes second to last and the save
            // broadcast last.
            assertEquals(screen, "PLAYLIST_EXPANDED null", broadcast(1));
            assertEquals(screen, "PLAYLIST_SAVED null", lastBroadcast());
            assertEquals("SAVED", status(screen));
            Playlist expanded = (Playlist) call(cls, null, new String[] {"getCurrentPlaylist", "getLoadedPlaylist"});
            // Identity and not equality: the service must hold the very object the manager now
            // keeps.
            assertTrue(screen, expanded == audio.get().getPlaylist());
            audio.destroy();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            // The M3U track gives way to the two tracks it lists, resolved against its URL.
            assertEquals(6, expanded.size());
            assertEquals("Listed tone", expanded.itemAt(4).title);
            // The relative "tone.wav" is resolved against the list's own URL, which lies under the
            // screen's path on the server.
            assertEquals("http://127.0.0.1:8000/" + screen + "/tone.wav", expanded.getUri(4));
            // The entry listed with duration -1 becomes a stream item.
            assertEquals(AudioItem.Source.STREAM, expanded.itemAt(5).source);

            // Clearing the static playlist makes the next LOAD read back from the saved file.
            call(cls, null, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, (Playlist) null);
            handle(manager, intent(cls, screen, "LOAD"));
            assertEquals(screen, "PLAYLIST_LOADED null", lastBroadcast());
            assertTrue(screen, expanded.matches(call(cls, null, new String[] {"getCurrentPlaylist", "getLoadedPlaylist"})));

            // A CANCEL marks the instance, so a LOAD it handles afterwards reports cancelled.
            manager.onStartCommand(intent(cls, screen, "CANCEL"), 0, 2);
            handle(manager, intent(cls, screen, "LOAD"));
            assertEquals(screen, "ERROR CANCELLED_LOADING", lastBroadcast());
            // Cleared between managers so that broadcast positions count only the current screen's
            // broadcasts.
            received.clear();
        }
    }

    @Test
    public void cancelBreaksOffAnExpansionFetchingItsList() throws Exception {
        listen("Audio178591");
        IntentService manager = Robolectric.buildService(Audio178591_PlaylistManager.class).create().get();
        Intent expand = expandIntent(Audio178591_PlaylistManager.class, "Audio178591");
        // Set before the worker starts, so its list fetch stalls at the server.
        block = true;
        // A separate thread, because the blocked fetch would otherwise hold the test thread and
        // the CANCEL could never be sent.
        Thread worker = new Thread(() -> {
            try {
                call(Audio178591_PlaylistManager.class, manager, new String[] {"onHandleIntent"}, expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the request is at the server, so the CANCEL lands mid-fetch and not before
        // it starts.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(intent(Audio178591_PlaylistManager.class, "Audio178591", "CANCEL"), 0, 2);
        worker.join(5000);
        // The server would hold the request for ten seconds, so a worker finishing within five
        // shows the cancel broke off the fetch.
        assertFalse(worker.isAlive());
        // Delivers the broadcasts the worker posted before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals("CANCELLED_EXPANDING", status("Audio178591"));
    }
}
