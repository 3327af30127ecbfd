package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The screens 178593, 178595 and 178598: opened from the launcher, their rows and track info. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset opened again gets another descriptor; it is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Binding the screens' AudioService hands them the running service's binder.
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    /** Taps the launcher's row, opens the screen it starts and lays out its list. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        shadowOf(((android.app.ListActivity) launcher).getListView()).performItemClick(row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The number of tracks, then the titles of the first two rows shown. */
    private static String rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getAdapter().getItemCount() + ": " + text(list.getChildAt(0), R.id.row_title)
                + ", " + text(list.getChildAt(1), R.id.row_title);
    }

    /** Gives the asset track tags, picks Track info for it and returns the info dialog. */
    private Dialog showAssetInfo(Activity screen, String asset) throws Exception {
        DataSource source;
        try (AssetFileDescriptor fd = screen.getAssets().openFd(asset)) {
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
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

    @Test
    public void screen178593LoadsAndExpandsThroughItsManagerThenShowsTags() throws Exception {
        // The track arrays name 127.0.0.1:8000 for the M3U list that expanding fetches.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            byte[] body = "#EXTINF:-1,Extra stream B\nextra\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audio178593 screen = open(1, Audio178593.class);
            // No saved copy: the LOAD reports so, and the screen asks for an EXPAND that saves.
            for (Intent i; (i = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService(Audio178593_PlaylistManager.class, i).create().get().onHandleIntent(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("5: Low tone B, High tone B", rows(screen));
            assertTrue(new File(screen.getFilesDir(), "Audio178593_playlist.json").exists());
            Dialog info = showAssetInfo(screen, "Audio178593/low.wav");
            assertEquals("Low tone B|Ann|1999|Half a second at 330 Hz", infoRows(info));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screen178595ShowsItsRowsAndTagsOfAnAsset() throws Exception {
        Audio178595 screen = open(2, Audio178595.class);
        assertEquals("4: Low tone C, High tone C", rows(screen));
        Dialog info = showAssetInfo(screen, "Audio178595/low.wav");
        assertEquals("Low tone C|Ann|1999|Half a second at 330 Hz", infoRows(info));
    }

    @Test
    public void screen178598ShowsItsRowsAndTagsOfAnAsset() throws Exception {
        Audio178598 screen = open(4, Audio178598.class);
        assertEquals("4: Low tone E, High tone E", rows(screen));
        Dialog info = showAssetInfo(screen, "Audio178598/low.wav");
        assertEquals("Low tone E|Ann|1999|Half a second at 330 Hz", infoRows(info));
    }
}
