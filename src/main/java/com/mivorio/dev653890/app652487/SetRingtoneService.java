/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * asset folder and sound type from PREFIX-named extras and maps the type to a shared folder and a
 * MediaStore flag. It then gets a stream from open, inserts a MediaStore row, copies the bytes
 * into it and only then makes the row the default. Any IOException or RuntimeException deletes the
 * row if one was made, and both outcomes are reported through broadcast.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (an asset
 * under the playlist folder, a local file or a remote file) into the shared folder for that kind
 * of sound, registers the copy with MediaStore flagged for that use and hands it to
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with ~.extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is PREFIX plus a name, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev653890.app652487.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type reads as -1, which no case matches, so it ends as an ERROR broadcast
        // before anything is opened.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        ContentResolver resolver = getContentResolver();
        // Stays null until insert succeeds; the catch uses it to tell whether there is a row to
        // remove.
        Uri entry = null;
        try {
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IOException("Unknown sound type " + type);
            }
            // A null item fails here with a NullPointerException, which is reported through the
            // same ERROR broadcast.
            InputStream in = open(item, folder);
            try {
                String name = Uri.parse(item.uri).getLastPathSegment();
                // For a uri ending in remote.wav, name is remote.wav and extension is wav; an
                // unknown extension gives a null MIME type, which becomes audio/mpeg below.
                String extension = MimeTypeMap.getFileExtensionFromUrl(name);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE,
                        item.title != null && item.title.length() > 0 ? item.title : name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
                // Setting the chosen flag column to true is what lists the entry among ringtones,
                // notifications or alarms.
                values.put(flag, true);
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 MediaStore keeps the file where DATA says.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder cannot be made, the insert or the write below fails and the
                    // catch handles it.
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
                }
                entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (entry == null) {
                    throw new IOException("Shared storage refused " + name);
                }
                OutputStream out = resolver.openOutputStream(entry);
                if (out == null) {
                    throw new IOException("Cannot write " + entry);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 only at end of stream, and each pass writes just the n bytes
                    // read, so a short final read copies only its bytes.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after the copy has finished and both streams are closed, so the default
            // never points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // A half-made entry is not left behind in the sound lists.
            if (entry != null) {
                resolver.delete(entry, null, null);
            }
            broadcast(new Intent(PREFIX + "ERROR").putExtra(
                    "com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /** The item's audio: an asset under folder, a remote file's link or a local file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder Audio178591 and uri low.wav the asset path is Audio178591/low.wav; a null or
        // empty folder opens the uri as given.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // Any other uri is taken as a local file path; a missing file throws
        // FileNotFoundException, which is an IOException.
        return new FileInputStream(item.uri);
    }

    private void broadcast(Intent intent) {
        // Intent filter matching requires every category of the intent to be in the receiver's
        // filter, so receivers must list CATEGORY_DEFAULT to hear these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
