/*
 * Runs screens 178593, 178595 and 178598 end to end through helpers shared with Audio178596Test:
 * open from the launcher, let the playlist manager expand and save, then check the rows, context
 * menu and track-info dialog. Background tasks run on the calling thread unless a test swaps in a
 * holding executor, and idling the main looper delivers their results. Asset DataSources are keyed
 * by package offset, so metadata registered here matches whatever descriptor the screen opens
 * itself. tearDown closes everything the helpers opened, which keeps screens from leaking into the
 * next test.
 */
package com.mivorio.dev653890.app652487;

import static com.mivorio.dev653890.app652487.Audio178596Test.closeAll;
import static com.mivorio.dev653890.app652487.Audio178596Test.openFromLauncher;
import static com.mivorio.dev653890.app652487.Audio178596Test.pauseBlinksUntilClosed;
import static com.mivorio.dev653890.app652487.Audio178596Test.runManager;
import static com.mivorio.dev653890.app652487.Audio178596Test.serveM3u;
import static com.mivorio.dev653890.app652487.Audio178596Test.tapAndPlay;
import static com.mivorio.dev653890.app652487.Audio178596Test.toClose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The screens 178593, 178595 and 178598: opened from the launcher, their expanded rows and track info. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

    @Before
    public void setUp() {
        // Runs AsyncTask background work immediately on the caller, so a tag lookup finishes
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset opened again gets another descriptor; it is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so open screens and services do not outlive
        // it.
        closeAll();
    }

    private static String text(View root, int id) {
        // String.valueOf turns a null text into "null", so an empty field shows up in the expected
        // strings instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The number of tracks, then the titles of the first two rows shown. */
    private static String rows(Activity screen) {
        // getChildAt counts laid-out children, so the two titles are those of the first two
        // visible rows.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getAdapter().getItemCount() + ": " + text(list.getChildAt(0), R.id.row_title)
                + ", " + text(list.getChildAt(1), R.id.row_title);
    }

    /** Gives the asset track tags, picks Track info for its row and returns the info dialog. */
    private Dialog showAssetInfo(Activity screen, String asset, int position) throws Exception {
        DataSource source;
        try (AssetFileDescriptor fd = screen.getAssets().openFd(asset)) {
            // Built while the descriptor is open; with the offset transform the key comes out as
            // "asset@" plus the asset's offset, which matches the screen's own later openFd of the
            // same asset.
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // Only artist and year are registered, because those are the tag rows the info dialog
        // shows.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The menu item's id carries the row position, and group 6 is what the screen takes as
        // Track info.
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Delivers the tag task's result, which shows the dialog; the latest dialog is then the
        // info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Title, artist, year and description rows of the info dialog, as shown. */
    private static String infoRows(Dialog info) {
        View root = info.getWindow().getDecorView();
        return text(root, R.id.title_text) + "|" + text(root, R.id.artist_text) + "|"
                + text(root, R.id.year_text) + "|" + text(root, R.id.description_text);
    }

    /**
     * Opens the screen from the launcher. No saved copy: its manager's LOAD reports so, and the
     * screen asks for an EXPAND that adds the M3U list's track and saves; then an asset's tags.
     */
    private void expandsThroughItsManagerThenShowsTags(int row, Class<? extends Activity> type,
            Class<? extends IntentService> manager, String tone) throws Exception {
        // The simple class name serves as the asset folder, the save-file prefix and the resource
        // prefix for the screen.
        String id = type.getSimpleName();
        serveM3u();
        Activity screen = openFromLauncher(row, type);
        runManager(manager);
        // For tone "B" this expects "5: Low tone B, High tone B": five tracks, then the first two
        // titles.
        assertEquals("5: Low tone " + tone + ", High tone " + tone, rows(screen));
        assertTrue(new File(screen.getFilesDir(), id + "_playlist.json").exists());
        // These screens have no cache: the remote track's row offers no download.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Each title is followed by '|', so looking up "title|" matches a whole title and not
            // a prefix of a longer one.
            titles.append(menu.getItem(i).getTitle()).append('|');
        }
        assertTrue(titles.indexOf(screen.getString(R.string.audio_context_menu_play) + "|") >= 0);
        assertEquals(-1, titles.indexOf(screen.getString(R.string.audio_context_menu_download)));
        Dialog info = showAssetInfo(screen, id + "/low.wav", 0);
        // The title and description come from the screen's arrays, while "Ann" and "1999" come
        // from the registered tags.
        assertEquals("Low tone " + tone + "|Ann|1999|Half a second at 330 Hz", infoRows(info));
        info.dismiss();
        // A second request shows that track's own texts.
        info = showAssetInfo(screen, id + "/high.wav", 1);
        assertEquals("High tone " + tone + "|Ann|1999|Half a second at 660 Hz", infoRows(info));
        info.dismiss();
        // A lookup still running when the screen turns is started again before its playlist is
        // back, and its tags are shown.
        List<Runnable> held = new ArrayList<>();
        // Background work is now queued instead of run, so the lookup is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        ((ActivityController<?>) toClose.get(toClose.size() - 1)).recreate();
        // A copy is iterated, so tasks that running ones queue are not run here and the list is
        // not changed during iteration.
        for (Runnable task : new ArrayList<>(held)) {
            task.run();
        }
        // Delivers the restarted lookup's result, so the dialog shown is on the recreated screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Low tone " + tone + "|Ann|1999|Half a second at 330 Hz", infoRows(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void screen178593ExpandsThroughItsManagerThenShowsTags() throws Exception {
        // Launcher row 1 opens this screen, and its tracks carry the suffix "B"; rows 2 and 4 with
        // "C" and "E" follow the same pattern.
        expandsThroughItsManagerThenShowsTags(1, Audio178593.class, Audio178593_PlaylistManager.class, "B");
    }

    @Test
    public void screen178595ExpandsThroughItsManagerThenShowsTags() throws Exception {
        expandsThroughItsManagerThenShowsTags(2, Audio178595.class, Audio178595_PlaylistManager.class, "C");
    }

    @Test
    public void screen178598ExpandsThroughItsManagerThenShowsTags() throws Exception {
        expandsThroughItsManagerThenShowsTags(4, Audio178598.class, Audio178598_PlaylistManager.class, "E");
    }

    /** The screens share their player controls: a paused track's time blinks until the screen closes. */
    @Test
    public void screen178593BlinksAPausedTrackUntilClosed() throws Exception {
        // Every media source reports a 1000 ms duration and is ready with no preparation delay, so
        // playback starts as soon as it is requested.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        serveM3u();
        Activity screen = openFromLauncher(1, Audio178593.class);
        runManager(Audio178593_PlaylistManager.class);
        // Plays the first row, which gives the blink check a paused track to start from.
        tapAndPlay(screen, 0);
        pauseBlinksUntilClosed();
    }
}
