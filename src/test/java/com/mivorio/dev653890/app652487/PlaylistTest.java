/*
 * Tests Playlist by building small lists of numbered asset tracks with a chosen repeat and shuffle
 * mode. Each test then steps with next and previous, checking the returned item's uri and
 * getCurrentIndex. The last test checks isExpandable against the app's track resource arrays.
 */
package com.mivorio.dev653890.app652487;

import static com.mivorio.dev653890.app652487.Playlist.AdvanceReason.COMPLETED;
import static com.mivorio.dev653890.app652487.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i is the file "i.wav" with type "asset". The same array goes in as the first three
     * arguments, so a track's uri reads back as its file name.
     */
    private static Playlist of(int n, Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A/p", null);
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = of(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // On a fresh playlist, the first next lands on track 0.
        assertEquals("0.wav", p.next(MANUAL).uri);
        p.setCurrentIndex(2);
        // With OFF, completing the last track returns null and leaves the index at 2.
        assertNull(p.next(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // With OFF, going back from the first track also returns null.
        assertNull(p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track only when it completed: COMPLETED keeps index 0,
        // while MANUAL still moves on to 1.
        p.next(COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2 the next track is 0, and from 0 the previous track is
        // 2.
        assertEquals("0.wav", p.next(COMPLETED).uri);
        assertEquals("2.wav", p.previous().uri);
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAKeptOrder() {
        Playlist p = of(6, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> played = new ArrayList<>();
        // Twelve manual steps over six tracks make two full rounds.
        for (int i = 0; i < 12; i++) {
            p.next(MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(6, new HashSet<>(played.subList(0, 6)).size());
        // The second round repeats the first round's order, so the shuffle order is kept across
        // the wrap.
        assertEquals(played.subList(0, 6), played.subList(6, 12));
        p.previous();
        // After twelve steps, previous goes back to the eleventh index played, played[10].
        assertEquals(played.get(10), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void anM3uListAmongTheTracksMakesAPlaylistExpandable() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(ctx, R.array.Audio178591_track_types, R.array.Audio178591_track_files));
        // Every screen lists an M3U now; its titles stand for types that name none.
        assertFalse(Playlist.isExpandable(ctx, R.array.Audio178591_track_titles, R.array.Audio178591_track_files));
    }
}
