/*
 * Tracks live in two lists: items in list order, and order, a permutation of item indices that
 * next() and previous() walk in SHUFFLE mode. The current index, position and modes are public
 * fields that may be set directly, so readers check indices before using them. PlaylistExpander
 * builds a Playlist from resource arrays and remote M3U lists. PlaylistFileHandler round-trips one
 * through JSON in private app storage; other threads signal cancellation to both through volatile
 * fields.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a play position and the shuffle and repeat
 * modes. The id reads "folder/name": assets of the playlist live under assets/folder/.
 * Indices always refer to the list order; in SHUFFLE mode next and previous follow a separate
 * play order, which shuffle() draws again.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /** The track type of a remote plain M3U list; expanding fetches it and adds its tracks. */
    static final String TYPE_M3U = "m3u";

    public String id;
    public String name;
    public String folder;
    /**
     * -1 means no track is current; because the field is public it can hold any value, hence the
     * checks in getCurrentIndex and itemAt.
     */
    public int currentIndex = -1;
    /** Play position in the current track, in milliseconds. */
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept in memory only: toJson does not write it, so a loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order for SHUFFLE mode: entry p is the item index played at place p.
     */
    private final List<Integer> order = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        // Example: id "rock/Classics" gives slash 4, name "Classics" when none is passed, and
        // folder "rock"; id "Classics" gives slash -1, the whole id as name and folder ""; a null
        // id leaves the folder "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.name = name != null ? name : (id != null ? id.substring(slash + 1) : null);
        this.folder = slash > 0 ? id.substring(0, slash) : "";
    }

    private void add(AudioItem item) {
        // The new item's index is the current size, so a fresh list's order reads 0, 1, 2 ... and
        // SHUFFLE mode walks it in list order until shuffle() runs.
        order.add(items.size());
        items.add(item);
    }

    /** True when some track of the arrays is an M3U list, so the playlist grows by expanding. */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_M3U.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the service's playlist is replaced. Playlists share no state with each
     * other, so there is nothing to prepare.
     */
    public static void beginUpdate() {
    }

    /** The current index, or -1 when no valid track is current. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist, perhaps in another version: same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Equal playlists: same id, tracks, play order and current track. */
    public boolean matches(Object o) {
        if (o == this) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        // Compares the effective current index, so -1 and an out-of-range stored value count as
        // equal; position and modes play no part.
        return isSamePlaylist(other) && hasSameOrder(other) && getCurrentIndex() == other.getCurrentIndex();
    }

    /** Same tracks in the same list order and the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // The order check compares play order; the loop then compares the tracks one by one with
        // AudioItem.isSameAs, in list order.
        if (other == null || other.items.size() != items.size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first match wins, so with duplicate tracks the later copies are never returned.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String u = items.get(i).uri;
            if (u != null && u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** An invalid index leaves no track current. A new track starts at position 0. */
    public void setCurrentIndex(int index) {
        // Compared against the raw field: setCurrentIndex(2) while on track 2 keeps the play
        // position, while any other index, valid or not, resets it.
        if (index != currentIndex) {
            position = 0;
        }
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Draws a new play order; the current track comes first in it. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value currentIndex;
            // remove(int) would drop whatever sits at that place. Example: order [2, 0, 3, 1] with
            // current 3 becomes [2, 0, 1] and then [3, 2, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public int size() {
        return items.size();
    }

    /** Place of an index in the play order; -1 for none. */
    private int placeOf(int index) {
        if (!isValidIndex(index)) return -1;
        // In SEQUENTIAL mode play order is list order, so a valid index is its own place; an
        // invalid current index gives -1, which next() turns into place 0 and previous() into -2.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(place) : place;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track only
     * ALL_TRACKS goes on, to the last; otherwise nothing changes and null comes back.
     */
    public AudioItem previous() {
        if (items.isEmpty()) return null;
        // Example: three tracks in SEQUENTIAL mode, current 0 and RepeatMode OFF give place -1, so
        // null comes back and track 0 stays current; under ALL_TRACKS the place becomes 2.
        int place = placeOf(currentIndex) - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return null;
            place = items.size() - 1;
        }
        setCurrentIndex(indexAt(place));
        return currentItem();
    }

    /**
     * Moves to the next track in play order. A COMPLETED track under ONE_TRACK starts again; past
     * the last track ALL_TRACKS wraps to the first, otherwise nothing changes and null comes back.
     */
    public AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) return null;
        // Only a COMPLETED advance repeats; a MANUAL skip under ONE_TRACK moves on as under OFF.
        // The position is reset here because setCurrentIndex would keep it for the same index.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            position = 0;
            return currentItem();
        }
        int place = placeOf(currentIndex) + 1;
        // Example: three tracks, current 2 in SEQUENTIAL mode, gives place 3; OFF returns null
        // with track 2 still current, and ALL_TRACKS wraps to place 0. With no current track the
        // place is 0, the first in play order.
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return null;
            place = 0;
        }
        setCurrentIndex(indexAt(place));
        return currentItem();
    }

    /**
     * The keys must match those fromJson reads. In org.json, putting a null value removes the key,
     * and text() reads a missing key back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("currentIndex", currentIndex);
        json.put("position", position);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("order", new JSONArray(order));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject t = new JSONObject();
            t.put("title", item.title);
            t.put("uri", item.uri);
            t.put("artist", item.artist);
            t.put("album", item.album);
            t.put("year", item.year);
            t.put("description", item.description);
            t.put("source", item.source.name());
            tracks.put(t);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for a missing key as well as for JSON null, so absent fields come back as
        // null rather than the empty string optString would give.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(text(json, "id"), text(json, "name"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(text(t, "title"), text(t, "uri"), text(t, "description"),
                    AudioItem.Source.valueOf(t.getString("source")));
            item.artist = text(t, "artist");
            item.album = text(t, "album");
            item.year = text(t, "year");
            playlist.add(item);
        }
        JSONArray order = json.getJSONArray("order");
        // A saved order whose length differs from the track count is ignored, leaving the 0, 1, 2
        // ... order that add() built.
        if (order.length() == tracks.length()) {
            playlist.order.clear();
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
        }
        // A saved index outside the track list loads as -1; the saved position is taken as it is.
        playlist.currentIndex = playlist.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex") : -1;
        playlist.position = json.getInt("position");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        return playlist;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types). The screen builds from resource ids and skips M3U lists; a manager's expand
     * runs on its worker thread and fetches each M3U list over HTTP, adding the tracks it names.
     */
    public static class PlaylistExpander {
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        /**
         * Copied into the built playlist by build(), which checks currentIndex against the tracks
         * actually found.
         */
        public int currentIndex = -1;
        public int position;

        private final String name;
        /**
         * Collects tracks across withResources and expand calls in call order; build() copies them
         * into a new Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because cancel() and the state queries run on threads other
         * than the one running expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The list connection currently open, published so that cancel() on another thread can
         * break off a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context ctx, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = ctx.getResources();
            // fetchLists is false, so M3U entries are skipped and no network access happens here.
            addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId), false);
            return this;
        }

        /** Blocks while M3U lists are fetched; call it off the main thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // started is never cleared, so isPending stays false from now on; running drops back
            // in finally even when addTracks throws.
            running = true;
            try {
                addTracks(files, titles, descriptions, trackTypes, true);
            } finally {
                running = false;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetchLists) {
            // A cancel or a failed list stops the loop before the next entry; tracks already
            // collected stay in items.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                String type = at(types, i);
                if (TYPE_M3U.equals(type)) {
                    if (fetchLists) {
                        fetchList(files[i], at(titles, i), at(descriptions, i));
                    }
                } else {
                    // The type names the source, e.g. "stream" becomes AudioItem.Source.STREAM.
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                            AudioItem.Source.valueOf(type.toUpperCase(Locale.US))));
                }
            }
        }

        /**
         * Reads a plain M3U list: each line not starting with '#' is a track, resolved against
         * the list's URL. A preceding "#EXTINF:seconds,title" gives its title; seconds below 0
         * mark a live stream. Without #EXTINF the list's own title is used.
         */
        private void fetchList(String listUrl, String listTitle, String description) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(listUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Published before the cancelled check: cancel() sets cancelled and then reads
                // connection, while this code sets connection and then reads cancelled. With both
                // fields volatile, at least one side sees the other's write, so a cancel cannot
                // slip between them.
                connection = conn;
                if (cancelled) return;
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Strips a byte order mark, which a UTF-8 file may start with, before
                    // trimming.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio One" gives live true and the title "Radio
                        // One"; "#EXTINF:215,Song" gives live false; "#EXTINF:-1" without a comma
                        // gives live true and no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's URL, so "song.mp3" in a list
                        // under /lists/ becomes .../lists/song.mp3; absolute entries pass through
                        // unchanged.
                        String uri = new URL(url, line).toString();
                        // Anything not starting with "http" counts as a file; "https" also starts
                        // with it, so both HTTP schemes become REMOTE or STREAM.
                        AudioItem.Source source = !uri.startsWith("http") ? AudioItem.Source.FILE
                                : live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE;
                        items.add(new AudioItem(title != null && title.length() > 0 ? title : listTitle,
                                uri, description, source));
                        // Reset so that an #EXTINF line applies only to the next track line.
                        title = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                // After cancel() the disconnect itself may raise an IOException here; that is
                // expected, and failed stays false.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException e) {
                // Once cancel() has disconnected it from another thread, the client may throw anything.
                if (!cancelled) throw e;
            } finally {
                connection = null;
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Stops a running expansion, breaking off a list being fetched. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because fetchList may null the field between the check and
            // the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        /** The playlist built, or null when the expansion was cancelled or a list failed. */
        public Playlist build() {
            // A partial result is never returned: a cancel or a failed list yields null even when
            // some tracks were collected.
            if (cancelled || failed) return null;
            Playlist playlist = new Playlist(id, name);
            for (AudioItem item : items) {
                playlist.add(item);
            }
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            // A position only makes sense with a current track, so it is zeroed when the index was
            // out of range.
            playlist.position = playlist.currentIndex != -1 ? position : 0;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // Drawn after currentIndex is set, so the current track heads the play order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The saved file carries
     * the save time, which load puts in timestamp for the caller's age check.
     */
    public static class PlaylistFileHandler {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, ERROR, CANCELLED }

        /** Set to CANCELLED from another thread to discard a load in progress. */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch of the last save, as set by save or read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileHandler() {
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED is final: begin and end never overwrite it, so a cancel from another thread is
         * not undone when a step finishes.
         */
        private void begin(LoadState step) {
            if (state != LoadState.CANCELLED) state = step;
        }

        private void end(LoadState result) {
            if (state != LoadState.CANCELLED) state = result;
        }

        /** Throws FileNotFoundException when the file is absent. */
        public void load(Context ctx, String fileName) throws IOException {
            begin(LoadState.LOADING);
            try {
                InputStream in = new FileInputStream(ctx.getFileStreamPath(fileName));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Checks for a cancel after every 8 KB block, so reading a large file stops
                    // early; the stream is closed in finally either way.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without parsing and without an error, leaving state
                // CANCELLED.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // The file must carry a timestamp key; without one, getLong throws JSONException,
                // which is reported as IOException.
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) playlist = loaded;
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.ERROR);
                // Malformed JSON surfaces as IOException with the JSONException as its cause, so
                // callers catch a single type.
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                end(LoadState.ERROR);
                throw e;
            }
        }

        public void save(Context ctx, String fileName) throws IOException {
            begin(LoadState.SAVING);
            try {
                JSONObject json = playlist.toJson();
                // The same value goes into the field and into the file, so a later load gets the
                // save time back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.ERROR);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                end(LoadState.ERROR);
                throw e;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist createPlaylist(Context ctx) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
