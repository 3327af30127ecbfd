/*
 * Drives the app's lookup tasks against a local HttpServer and Robolectric's shadowed
 * MediaMetadataRetriever, recording everything their listeners report. MetadataTask gets a stream
 * URL on the local server, and only a request under /7.html gets the page held in the field named
 * page. Its listener appends status codes as "url code" strings and results as objects, in arrival
 * order, to one list that each lookup clears first. Background work runs at once on the calling
 * thread, and idling the main looper delivers the callbacks. The tag tests register metadata per
 * DataSource before starting AssetTrackTask or RemoteTrackInfoTask, then read the TrackInfo handed
 * to a CompletionListener.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LookupTasksTest {
    /**
     * Bound to port 0, so each test gets a free ephemeral port; it is stopped after each test.
     */
    private HttpServer server;
    /**
     * Read when a request arrives, not when the server is created, so a test must set it before
     * calling lookUp.
     */
    private String page;
    /**
     * Both callbacks write here, so a failing lookup leaves its status string first and its result
     * second.
     */
    private final List<Object> heard = new ArrayList<>();

    private final MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
        public void onResult(LookupResult result) {
            heard.add(result);
        }

        public void onStatus(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The tasks run their background work at once; results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which stream() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A null page would throw inside the handler, so every metadata test sets it first.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        // The path is the server root with a ";stream.mp3" suffix, not /7.html itself, so the page
        // is reached only if the task builds that path from the stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void lookUp(String url) {
        heard.clear();
        // With the direct executor the background work runs inside execute, but the listener calls
        // are posted to the main looper.
        new MetadataTask(listener).execute(url);
        // Idling runs the posted callbacks; without it the list stays empty and the size check
        // fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheStatusLineFromSevenHtml() {
        // The six leading numbers map in order to current listeners, status, peak, max, unique and
        // bitrate: 5, 1, 9, 32, 4 and 128. Everything after the sixth comma, including the comma
        // in "Song, Live", stays the title.
        page = "<html><head></head><body>5,1,9,32,4,128,Artist - Song, Live</body></html>";
        lookUp(stream());
        assertEquals(1, heard.size());
        LookupResult r = (LookupResult) heard.get(0);
        assertEquals("5 1 9 32 4 128", r.currentListeners + " " + r.status + " " + r.peakListeners
                + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate);
        assertEquals("Artist - Song, Live", r.getSongTitle());
    }

    @Test
    public void metadataTaskFailuresReportTheUrlThenAnEmptyResult() throws Exception {
        page = "<html><body>Server is down</body></html>";
        lookUp(stream());
        // A page without the comma list gives status -3 for the URL, followed by the shared empty
        // result.
        assertEquals(stream() + " -3", heard.get(0));
        // assertSame requires the task to hand over the exact instance from LookupResult.empty(),
        // not an equal copy.
        assertSame(LookupResult.empty(), heard.get(1));

        int port;
        // Binding a ServerSocket to port 0 finds a free port; try-with-resources closes it again,
        // so nothing listens there and the connection fails with status -1.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/";
        lookUp(unreachable);
        assertEquals(unreachable + " -1", heard.get(0));
        assertSame(LookupResult.empty(), heard.get(1));
    }

    @Test
    public void tagTasksHandOverArtistAlbumAndYearOrNull() throws Exception {
        // A one-slot array lets the lambda store the result; each run overwrites the slot,
        // including with null.
        final TrackInfo[] got = new TrackInfo[1];
        CompletionListener done = info -> got[0] = info;

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio178591/high.wav");
        // The shadow finds metadata by DataSource, so the key is built from the same descriptor,
        // offset and length that the task is given.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetTrackTask(done).execute(fd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Tones 1999", got[0].artist + " " + got[0].album + " " + got[0].year);

        // Port 1 is never contacted, because the shadow answers by URL and empty header map
        // instead of fetching.
        String remote = "http://127.0.0.1:1/a.mp3";
        DataSource url = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        new RemoteTrackInfoTask(done).execute(remote);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the album was registered for this URL, so artist and year come back null and print
        // as "null".
        assertEquals("null Live null", got[0].artist + " " + got[0].album + " " + got[0].year);

        // No metadata is registered for this path, and the task hands null to the listener, which
        // replaces the previous result.
        new RemoteTrackInfoTask(done).execute("/sdcard/untagged.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
    }
}
