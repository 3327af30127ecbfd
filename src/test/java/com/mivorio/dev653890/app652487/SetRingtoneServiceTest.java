/*
 * Runs SetRingtoneService.onHandleIntent with the intent the screens send, then checks what it
 * reported and what it stored. A local broadcast receiver records each RINGTONE_SET or ERROR
 * broadcast in heard. After a success, the test reads the new default sound back through
 * RingtoneManager, MediaStore and the content resolver.
 */
package com.mivorio.dev653890.app652487;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's action and extra names. heard stores actions with this prefix
     * cut off.
     */
    private static final String S = "com.mivorio.dev653890.app652487.SetRingtoneService.";
    /**
     * Entries look like "RINGTONE_SET", or "ERROR" followed by a space and the error message when
     * the broadcast has one.
     */
    private final List<String> heard = new ArrayList<>();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE");
                heard.add(intent.getAction().substring(S.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        // The intent the screens start the service with.
        Intent intent = new Intent(ctx, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", new AudioItem("High", file, "", AudioItem.Source.ASSET));
        intent.putExtra(S + "AUDIO_FOLDER", "Audio178591");
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // The service's worker is bypassed: onHandleIntent runs synchronously on the test thread.
        // LocalBroadcastManager delivers on the main looper, so the idle call below is what brings
        // the broadcasts into heard.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefaultSound() throws Exception {
        byte[] asset;
        // The expected bytes come from the same asset path the service is given: the AUDIO_FOLDER
        // extra joined with the file name.
        try (InputStream in = ctx.getAssets().open("Audio178591/high.wav")) {
            asset = in.readAllBytes();
        }
        // Flag i matches type i, so each round checks the MediaStore column for the sound type it
        // just set.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Cleared each round so the check below sees only this round's broadcast.
            heard.clear();
            setSound("high.wav", types[i]);

            assertEquals(List.of("RINGTONE_SET"), heard);
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(ctx, types[i]);
            // With its last path segment removed, the default's uri equals the external audio
            // media uri, so the default is a row in that table.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(),
                    entry.toString().substring(0, entry.toString().lastIndexOf('/')));
            try (Cursor c = ctx.getContentResolver().query(entry, new String[] {flags[i]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(0));
            }
            try (InputStream in = ctx.getContentResolver().openInputStream(entry)) {
                // The stored sound must match the asset byte for byte.
                assertArrayEquals(asset, in.readAllBytes());
            }
        }
    }

    @Test
    public void aMissingAssetGivesError() {
        // A missing asset must give exactly one ERROR broadcast with a message and leave the alarm
        // default unset (null).
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("ERROR "));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
    }
}
