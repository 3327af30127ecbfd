/*
 * Handles one lookup per task, using only the stream URL in urls[0]: fetchStatusPage downloads
 * 7.html and parse turns its body into a LookupResult. The outcome goes back wrapped in a
 * Runnable, so doInBackground itself never calls the ResultListener.
 */
package com.mivorio.dev653890.app652487;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream on its Shoutcast server: the status page 7.html on the stream's host and
 * port holds one line "current listeners,stream status,peak,max,unique listeners,bitrate,song".
 */
class MetadataTask extends TrackInfoTask<String> {

    /** Passed to onStatus when the status page could not be fetched. */
    static final int CANNOT_CONNECT = -1;
    /** Passed to onStatus when the page holds no status line. */
    static final int BAD_STATUS_PAGE = -3;
    /**
     * Applies separately to connecting and to each read, so a stalled server fails after 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /** The page is a few hundred bytes; a server that sends more is sending its stream instead. */
    private static final int MAX_PAGE_BYTES = 4096;

    /**
     * Both methods are called on the main thread. A failed lookup first reports the stream's URL
     * and its code to onStatus, then hands LookupResult.empty() to onResult.
     */
    interface ResultListener {
        void onResult(LookupResult result);

        void onStatus(String url, int code);
    }

    private final ResultListener listener;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls) {
        final String url = urls[0];
        LookupResult found = null;
        // A refused connection throws before the assignment below, so the listener gets
        // CANNOT_CONNECT (-1) and then the empty result.
        int code = CANNOT_CONNECT;
        try {
            found = parse(fetchStatusPage(url));
            code = BAD_STATUS_PAGE; // counts only when the page held no status line
        } catch (IOException e) {
            // Unreachable host, HTTP error or broken connection: CANNOT_CONNECT.
        }
        // Copied into finals so that the anonymous Runnable can capture them.
        final LookupResult result = found;
        final int status = code;
        // The listener calls are packaged here rather than made; whoever runs this Runnable
        // delivers either the result, or the code followed by LookupResult.empty().
        return new Runnable() {
            public void run() {
                if (result != null) {
                    listener.onResult(result);
                } else {
                    listener.onStatus(url, status);
                    listener.onResult(LookupResult.empty());
                }
            }
        };
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the stream's protocol, host and port but replaces its path and query; a URL with
        // no port gives -1, which keeps the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The size is checked before each read, so the loop stops after one buffer past the
            // limit at most, 4096 + 1024 = 5120 bytes.
            while (bytes.size() <= MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // An oversized page becomes "", which parse rejects, so the lookup reports
            // BAD_STATUS_PAGE.
            return bytes.size() > MAX_PAGE_BYTES ? "" : bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status line in the page's body (or the whole page when it has none); null if absent. */
    private static LookupResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        // Without a body tag the whole page is used. With one, the text starts after the tag's
        // closing '>'; a tag that has no '>' gives -1 + 1 = 0, which is the whole page again.
        start = start < 0 ? 0 : lower.indexOf('>', start) + 1;
        int end = lower.indexOf("</body>", start);
        String line = page.substring(start, end < 0 ? page.length() : end).trim();
        // The song is the last field and may itself contain commas.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // A non-numeric count, as in an HTML page that happens to hold six commas, makes the page
        // count as having no status line.
        try {
            LookupResult result = new LookupResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
