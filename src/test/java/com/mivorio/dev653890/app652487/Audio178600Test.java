/*
 * Robolectric tests for the Audio178600 screen: they fill its playlist either by saving a playlist
 * file that its playlist manager service then loads, or by handing the manager a playlist and
 * broadcasting that it is loaded. They then check playback of a tapped track, the track-info
 * dialog, the share text and tag display after recreation. Most of the steps go through static
 * helpers and the `P` prefix shared with Audio178596Test. Each test opens its own screen, and
 * `tearDown` runs the shared `closeAll` after every test.
 */
package com.mivorio.dev653890.app652487;

import static com.mivorio.dev653890.app652487.Audio178596Test.P;
import static com.mivorio.dev653890.app652487.Audio178596Test.audio;
import static com.mivorio.dev653890.app652487.Audio178596Test.closeAll;
import static com.mivorio.dev653890.app652487.Audio178596Test.idle;
import static com.mivorio.dev653890.app652487.Audio178596Test.menu;
import static com.mivorio.dev653890.app652487.Audio178596Test.openFromLauncher;
import static com.mivorio.dev653890.app652487.Audio178596Test.pauseBlinksUntilClosed;
import static com.mivorio.dev653890.app652487.Audio178596Test.startedService;
import static com.mivorio.dev653890.app652487.Audio178596Test.tagsShowAfterRecreation;
import static com.mivorio.dev653890.app652487.Audio178596Test.tapAndPlay;
import static com.mivorio.dev653890.app652487.Audio178596Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio178600Test {
    @Before
    public void setUp() {
        // Assets open as file descriptors, so each is keyed by its offset in the package; without
        // this the shadow player could not tell two assets apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source lasts 1000 ms and prepares with no delay, so playback starts as soon as the
        // test idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // This runs after every test, including one that fails, so screens and playback from one
        // test do not carry into the next.
        closeAll();
    }

    /** The expandable playlist comes from its saved file, which its manager loads. */
    @Test
    public void opensFromTheLauncherAndPlaysTheTappedTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist file must exist before the screen opens, because the LOAD intent the screen
        // starts reads it by this name.
        new Playlist.PlaylistFileHandler(new Playlist.PlaylistExpander("Audio178600/playlist_652487_653890_178600", null)
                .withResources(app, R.array.Audio178600_track_files, R.array.Audio178600_track_titles,
                        R.array.Audio178600_track_descriptions, R.array.Audio178600_track_types).build())
                .save(app, "Audio178600_playlist.json");
        Audio178600 screen = openFromLauncher(5, Audio178600.class);
        // The LOAD request the screen sent to its manager is taken from the started services; the
        // assertion inside the helper fails if the screen never sent it.
        Intent load = startedService(P + "Audio178600.PlaylistManager.action.LOAD");
        // Robolectric does not run an IntentService's worker, so the handler is called directly on
        // the test thread with the same intent.
        Robolectric.buildService(Audio178600_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        tapAndPlay(screen, 0);
        assertEquals("Low tone F", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        pauseBlinksUntilClosed();
    }

    /**
     * A file that cannot be opened for its tags shows the track's own title; a track is shared as
     * title (album, artist, year) and link.
     */
    @Test
    public void trackInfoFailureAndShareText() {
        Audio178600 screen = openFromLauncher(5, Audio178600.class);
        // Neither file can be read for tags: "gone.wav" is an asset that is not packaged, and the
        // link points at an unreachable local port. Empty descriptions are given for both tracks.
        Playlist playlist = new Playlist.PlaylistExpander("Audio178600/t", null)
                .expand(new String[] {"gone.wav", "http://127.0.0.1:9/song.mp3"}, new String[] {"Gone", "Song"},
                        new String[] {"", ""}, new String[] {"asset", "remote"}).build();
        AudioItem song = playlist.itemAt(1);
        // The tags are set on the item by hand, because the share text is built from these fields.
        song.artist = "Artist";
        song.album = "Album";
        song.year = "2001";
        Audio178600_PlaylistManager.setCurrentPlaylist(playlist);
        // Setting the manager's playlist does not tell the screen by itself; this broadcast is
        // what makes the screen pick it up.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(P + "Audio178600.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();

        menu(screen, 6, 0);
        idle();
        // The title shown is the playlist's own "Gone", since no tags could be read to replace it.
        assertEquals("Gone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(screen.showingTrackInfo);

        menu(screen, 4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text has the form "Listening to <title> (<album>, <artist>, <year>) <link>".
        assertEquals("Listening to Song (Album, Artist, 2001) http://127.0.0.1:9/song.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Turning the screen while an asset's tags are read: the recreated screen reads them again
     * from its own folder before its playlist is back, and shows them.
     */
    @Test
    public void recreationWhileTagsAreReadShowsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Audio178600 screen = openFromLauncher(5, Audio178600.class);
        // The playlist is built from the same resource arrays as in the first test but given to
        // the manager directly, with no file and no LOAD service run.
        Audio178600_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio178600/playlist_652487_653890_178600", null)
                .withResources(app, R.array.Audio178600_track_files, R.array.Audio178600_track_titles,
                        R.array.Audio178600_track_descriptions, R.array.Audio178600_track_types).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(P + "Audio178600.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        // "Low tone F" is the first track's title, the same one the first test plays.
        tagsShowAfterRecreation(screen, "Audio178600", "Low tone F");
    }
}
