/*
 * Robolectric tests for AudioService, the player service. Each test starts it as the screens do
 * and reaches it through the binder returned by `onBind`. Control intents are sent through `send`,
 * and the local broadcasts it sends are read back through `events` as a flat list of states and
 * texts. The shadow MediaPlayer gives every source 1000 ms and makes one link fail. So track ends,
 * repeat modes and errors follow from idling the main looper by known amounts. Further tests cover
 * using the shared cache index for a downloaded copy, keeping the current track when a playlist is
 * reloaded, and loading a playlist before an auto-play request.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev653890.app652487.";
    /**
     * Port 9 on the local host is used for a link that must fail; the failure itself comes from
     * the exception registered in `setUp`.
     */
    private static final String BAD_URL = "http://127.0.0.1:9/gone.mp3";

    /**
     * Broadcasts are collected in delivery order; `events` empties the list each time it reads it.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Every source lasts one second; the unreachable link fails as MediaPlayer would fail it.
        // Assets open as file descriptors; they are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Preparing this one data source throws an IOException with the message "refused".
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("refused"));
        // Registered as the screens register their AudioServiceReceiver.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String a : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Player type 0 is the same value that `send` puts on every request that carries a track
        // index.
        Intent start = new Intent(P + "audio.action.START", null, ctx, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The test keeps the service it gets back through the binder's `serviceRef`, not
        // `controller.get()`.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    /** Its static instance would otherwise take the playlists that later test classes load. */
    @After
    public void tearDown() {
        // The service is destroyed after every test, even one that fails.
        controller.destroy();
    }

    private static Playlist playlist(String type, String... files) {
        // Every playlist has two tracks, titled "High" and "Low", both of the given type and with
        // empty descriptions.
        return new Playlist.PlaylistExpander("Audio178591/test", "test")
                .expand(files, new String[] {"High", "Low"}, new String[] {"", ""}, new String[] {type, type})
                .build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // An index below 0 leaves out both the track index and the player type, as the pause,
        // next, previous and stop requests in these tests do.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Every request uses start id 1. The main looper is then idled so that the broadcasts the
        // request caused reach `received` before `events` is called.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call: a state name, or the action's last word with its text. */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent i : received) {
            // This assumes every recorded action starts with "…broadcast.", which holds because
            // the filter lists only such actions.
            String action = i.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                out.add(i.getStringExtra(P + "extra.STATE"));
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                out.add("text " + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            } else if (action.equals("POSITION_CHANGED")) {
                // -1 shows up when a position broadcast has no seek position.
                out.add("position " + i.getIntExtra(P + "extra.SEEK_POSITION", -1));
            } else if (action.equals("ERROR")) {
                out.add("error " + i.getStringExtra(P + "extra.ERROR_MESSAGE"));
            } else {
                out.add(action);
            }
        }
        received.clear();
        return out;
    }

    private void runFor(int millis) {
        // This moves the looper clock forward, so a 1000 ms track ends after `runFor(1000)`
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesSkipsAndStopsFromIntents() {
        Playlist playlist = playlist("asset", "high.wav", "low.wav");
        service.setPlaylist(playlist);
        send(service.playAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text High", "Playing"), events());
        // 1000 is the duration every source gets from the media info provider.
        assertEquals(1000, service.getDuration());

        send(service.pauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), events());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        // The play button sends the current index: the paused track resumes.
        send(service.playAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Playing"), events());

        service.seekTo(400);
        // The position broadcast is sent only after the looper has run, so `runFor(10)` is needed
        // before it can be seen.
        runFor(10);
        assertEquals(Arrays.asList("position 400"), events());

        send(service.nextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Low", "Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.prevAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text High", "Playing"), events());

        send(service.stopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), events());
        // -1 is the duration reported once playback has stopped.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = playlist("asset", "high.wav", "low.wav");
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send(service.playAction(), 1);
        // The start's events are dropped, so the next list shows only what the track end caused.
        events();
        runFor(1000);
        // With ONE_TRACK, the end of "Low" restarts "Low".
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Low", "Playing"), events());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        runFor(1000);
        // With ALL_TRACKS, the end of the last track, "Low", wraps round to "High".
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text High", "Playing"), events());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        runFor(2000);
        // With OFF, 2000 ms is two track lengths: "High" ends and "Low" plays, then "Low" ends
        // and, as it is the last track, playback stops.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Low", "Playing", "Stopped"), events());
    }

    @Test
    public void failingSourceGivesError() throws IOException {
        service.setPlaylist(playlist("remote", BAD_URL, "http://127.0.0.1:9/b.mp3"));
        send(service.playAction(), 0);
        List<String> events = events();
        // Only the first four events are compared exactly; the error text is checked separately
        // because it includes the exception's message.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text High", "Stopped"), events.subList(0, 4));
        // The error has the form "High: <message>", with the track's title first.
        assertTrue(events.get(4), events.get(4).startsWith("error High: ") && events.get(4).contains("refused"));
        assertTrue(service.isStopped());

        // Once the shared cache index holds a downloaded copy, that file plays instead.
        AudioCacheMap cache = new AudioCacheMap(null);
        // The cached copy is an empty temp file; the media info provider still gives it a length
        // of 1000 ms.
        cache.setPath(BAD_URL, File.createTempFile("gone", ".mp3").getPath());
        cache.setDownloaded(BAD_URL, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        send(service.playAction(), 0);
        // The registry is cleared as soon as the play request has been handled, so later tests do
        // not see this cache.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text High", "Playing"), events());
        // The track was played from the local copy, not streamed from the link.
        assertFalse(service.isStreaming());
    }

    @Test
    public void reloadedPlaylistKeepsThePlayingTrack() {
        service.setPlaylist(playlist("asset", "high.wav", "low.wav"));
        send(service.playAction(), 1);
        Playlist reloaded = playlist("asset", "high.wav", "low.wav");
        // The reloaded playlist is a new object with the same tracks. The current index and the
        // Playing state are carried over to it, and it replaces the old playlist.
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);
    }

    @Test
    public void autoPlayLoadsItsPlaylistFirst() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent load = Audio178591_PlaylistManager.createLoadIntent(ctx, "Audio178591_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio178591/test")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio178591_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Low")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, 0));
        // The playlist id and the manager prefix are given in the request, and the service sends
        // the load intent before it plays anything.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // No track or state broadcasts are sent until the playlist arrives.
        assertTrue(events().isEmpty());

        // The loaded list names the track by its title: "Low" is at index 1, not 0.
        AudioService.onPlaylistLoaded(playlist("asset", "high.wav", "low.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Low", "Playing"), events());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
