/*
 * IntentService that loads one saved cache map on its worker thread and announces the outcome by
 * local broadcast. The requested file name and the MERGE_AND_DELETE flag are sent back unchanged
 * on the broadcast, so the receiver can tell which file the result is about and how to treat the
 * loaded map. Requests are handled one at a time in arrival order, as IntentService queues them.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
        // ERROR is the default outcome: a null or empty name, or a read that throws IOException,
        // leaves it in place.
        String result = "ERROR";
        if(name != null && name.length() > 0)
        {
            File file = getFileStreamPath( name );
            if(!file.exists())
                result = "FILE_NOT_FOUND";
            else
            {
                try
                {
                    AudioCacheService.putCacheMap( name, AudioCacheMap.read( file ));
                    result = "LOADED";
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The action ends in the outcome, for example ".broadcast.LOADED", so receivers can filter
        // each outcome separately.
        Intent outIntent = new Intent( "com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast." + result );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", name );
        // A request without the flag is answered with false.
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE", false ));
        LocalBroadcastManager.getInstance( this ).sendBroadcast( outIntent );
    }
}
