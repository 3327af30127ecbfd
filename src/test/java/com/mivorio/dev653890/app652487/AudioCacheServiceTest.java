/*
 * Robolectric tests for AudioCacheService and the IntentServices it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver), checked against a real local HTTP server. The service is
 * driven through its methods and `onStartCommand`. The services it starts are run by hand, either
 * through `run` on the test thread or on a separate thread when a download must stay open. The
 * cache's broadcasts are recorded in `seen` by their last word. The two latches hand control
 * between the server's `/slow` handler and the test, so that a download can be cancelled while it
 * is still in progress. The static cache-map registry is cleared before and after each test.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.dev653890.app652487.";
    /**
     * `firstChunkSent` opens once `/slow` has sent its first bytes; `release` lets that handler
     * finish. Both are used only once per test.
     */
    final CountDownLatch firstChunkSent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Holds the last word of each cache broadcast, in the order they were delivered on the main
     * looper.
     */
    final List<String> seen = new ArrayList<>();
    Application app;
    HttpServer server;
    /**
     * `accept` keeps the Accept header of the most recent request the server received.
     */
    String base, accept;
    ServiceController<AudioCacheService> controller;
    AudioCacheService acs;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is then read back into `base`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The index registry is static: a map an earlier test class's screens selected is still there.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The controller is kept so that `tearDown` can destroy whichever service the test built
        // last.
        acs = (controller = Robolectric.buildService(AudioCacheService.class).create()).get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, so "…broadcast.DOWNLOADED" is recorded
                // as "DOWNLOADED".
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A `/slow` handler may still be waiting on `release`; opening it here lets the handler
        // return, so that `stop` does not hang on it.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        accept = ex.getRequestHeaders().getFirst("Accept");
        // Any path ending in ".html" is served as text/html, which is how the page test gets a
        // type that is not audio.
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/slow")) {
            // A length of 0 means a chunked response, so "ID3" can reach the client before the
            // rest of the body is written.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write("ID3".getBytes());
            out.flush();
            firstChunkSent.countDown();
            try {
                // The wait is capped at 5 s, so the handler returns even if a test never releases
                // it.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write("rest".getBytes());
        } else {
            // Every other path gets exactly three bytes, "ID3", and that is what a completed
            // download is checked for.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("ID3".getBytes());
        }
        ex.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled up to 250 times, 20 ms apart, which gives about 5 s. The main
        // looper is idled between checks so that broadcasts sent from other threads get delivered.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the next service started, as the platform would, and delivers its broadcasts. */
    private void run(Class<? extends IntentService> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The assertion fails if the next started service is of a different class, so calls to
        // `run` must follow the order in which the code under test starts its services.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // `onHandleIntent` is looked up on the given class, so one helper can run a downloader, a
        // loader or a saver.
        type.getDeclaredMethod("onHandleIntent", Intent.class)
                .invoke(Robolectric.buildService(type, intent).create().get(), intent);
        idle();
    }

    @Test
    public void downloadAutoPlaysThenIsAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        String url = base + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The extras ask for the track to be played once it is downloaded, using a broadcast
        // PendingIntent with the action "PLAY". The start id is 1.
        acs.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        run(FileDownloader.class);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
        // The request sent to the server asks for audio only.
        assertEquals("audio/*", accept);
        CacheItem item = acs.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(acs.getCachedFilePath(item.fileName));
        assertEquals("ID3", new String(Files.readAllBytes(file.toPath())));
        // The PLAY broadcast is sent through the PendingIntent, not locally, so it is looked for
        // among the application's broadcasts rather than in `seen`.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PLAY".equals(i.getAction())));

        seen.clear();
        // A second request for a URL that is already downloaded still returns true, but no
        // downloader is started and only ALREADY_IN_CACHE is broadcast.
        assertTrue(acs.download(url));
        idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), seen);
        assertTrue(shadowOf(acs).isForegroundStopped());

        acs.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        // The deletion finishes later than `onStartCommand` returns, so the test polls until
        // DELETED has been seen.
        await(() -> seen.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
    }

    @Test
    public void notFoundAndUnacceptableTypeEndInError() throws Exception {
        // Both paths fail: one with a 404, the other because its type is text/html. After each, no
        // file may be left at the URL's path.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            String url = base + path;
            acs.download(url);
            run(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(url).state);
            assertFalse(new File(acs.getPath(url)).exists());
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), seen);
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // `/slow` keeps the response open after its first chunk, so the download can be cancelled
        // while it is running.
        String url = base + "/slow.mp3";
        acs.download(url);
        Intent start = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        // The downloader runs on its own thread here, because `onHandleIntent` blocks until the
        // server is released.
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        await(() -> acs.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

        acs.cancelDownload(url);
        // The cancel request is a started service intent. It is delivered to the downloader that
        // is already running, as the platform would deliver it, with a new start id.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server is released only after the cancel, so the download is still open when it is
        // cancelled.
        release.countDown();
        worker.join(5000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(url).state);
        assertFalse(new File(acs.getPath(url)).exists());
        // A cancelled download sends neither DOWNLOADED nor ERROR; only the DOWNLOADING from its
        // start is recorded.
        assertEquals(Arrays.asList("DOWNLOADING"), seen);
    }

    @Test
    public void cancelledQueuedAndRunningDownloadsEachEndOnce() throws Exception {
        // `slow` blocks on the server; `queued` waits behind it on the same downloader; `later` is
        // started only after the cancels.
        String slow = base + "/slow.mp3", queued = base + "/q.mp3", later = base + "/later.mp3";
        acs.download(slow);
        acs.download(queued);
        acs.download(later);
        // One downloader takes the first two on its worker thread; the third is held back.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Start ids 1 and 2 go to the same downloader, which handles them one after another.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Intent third = shadowOf(app).getNextStartedService();
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        await(() -> acs.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        // The queued download is cancelled before it has begun and the running one while it is
        // open; each cancel sends the downloader its own intent, with start ids 3 and 4.
        acs.cancelDownload(queued);
        acs.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // The running download's cancel ends that download only; the queued ones stay with the service.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        // The queued download's CANCELLED is polled because it is set on the downloader's thread
        // after `release`.
        await(() -> acs.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(slow).state);
        assertFalse(new File(acs.getPath(queued)).exists());
        // The third download still counts, so the service stays in the foreground until it ends.
        assertFalse(shadowOf(acs).isForegroundStopped());

        // The third intent gets start id 5, later than the cancels, and only when it completes
        // does the service leave the foreground.
        downloader.onStartCommand(third, 0, 5);
        await(() -> acs.getCacheItem(later).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void indexIsSavedAndLoadedByANewService() throws Exception {
        // Selecting the file starts an AudioCacheLoader, which must run before the download so
        // that the downloader is the next service started.
        acs.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        String url = base + "/b.mp3";
        acs.download(url);
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        assertTrue(seen.contains("SAVED"));

        String fileName = acs.getCacheItem(url).fileName;
        // The first service is destroyed, its started intents are dropped and the registry is
        // cleared, so the second service can only find the entry by reading the saved file.
        controller.destroy();
        shadowOf(app).clearStartedServices();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The new controller replaces the old one, so `tearDown` destroys the second service.
        AudioCacheService second = (controller = Robolectric.buildService(AudioCacheService.class).create()).get();
        second.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);

        assertTrue(second.isCached(url));
        assertEquals(fileName, second.getCacheItem(url).fileName);
        assertTrue(seen.contains("LOADED"));
    }

    @Test
    public void entriesTrackedBeforeTheIndexIsSelectedAndChangesDuringItsSaveAreKept() throws Exception {
        String url = base + "/c.mp3";
        // The download is tracked before any index file is selected; loading the file afterwards
        // must keep that entry rather than replace it.
        acs.download(url);
        run(FileDownloader.class);
        acs.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(acs.isCached(url));

        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // The item changes after the saver has written the index, before its SAVED arrives.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        acs.setState(url, CacheItem.CacheState.PLAYING);
        idle();
        assertTrue(seen.contains("SAVED"));
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        // Because the PLAYING change came after the write, the index still counts as changed, and
        // the only-if-changed save starts a saver again.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }
}
