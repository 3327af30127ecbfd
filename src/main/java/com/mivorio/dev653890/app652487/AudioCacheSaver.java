/*
 * Writes an in-memory cache map to a file of the same name in the app's private files, then tells
 * local listeners whether the write worked. onCreate puts the service in the foreground before any
 * intent is handled. onHandleIntent looks the map up by the FILENAME extra, writes it, and
 * broadcasts an action ending in SAVED or ERROR that carries the same name, so a listener can
 * match the answer to its request.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files dir and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static void startForeground(Service service)
    {
        // The saver and the updater both call this with the same id and channel.
        service.startForeground( 0x5a7e, new NotificationCompat.Builder( service, "audio_cache" )
                .setSmallIcon( android.R.drawable.stat_notify_sync ).build() );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground( this );
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
        AudioCacheMap map = AudioCacheService.getCacheMap( name );
        // Stays ERROR when no map is registered under the name or the write throws; only a write
        // that returns turns it to SAVED.
        String result = "ERROR";
        if(map != null)
        {
            try
            {
                map.write( getFileStreamPath( name ));
                result = "SAVED";
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // The result is the last segment of the action, so listeners register for the SAVED and
        // ERROR actions separately.
        Intent outIntent = new Intent( "com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast." + result );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", name );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( outIntent );
    }
}
