/*
 * Records that one cache entry has finished downloading. It works on the registered in-memory map
 * when there is one, so that copy stays in step with the file; otherwise it works on the map read
 * from disk, or on a new one. Only the SET_DOWNLOADED action is handled. Every handled request
 * ends with a local broadcast that returns all of the request's extras.
 */
package com.mivorio.dev653890.app652487;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has in use: in its registered map if there is one, else in the
 * file itself, and writes the file. Broadcasts SAVED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground( this );
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a broadcast, so its sender hears nothing back.
        if(!"com.mivorio.dev653890.app652487.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ))
            return;

        String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.KEY" );
        String path = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.PATH" );
        String result = "ERROR";
        // A missing or empty file name, or a missing key or path, skips the work and leaves ERROR.
        if(name != null && name.length() > 0 && key != null && path != null)
        {
            try
            {
                File file = getFileStreamPath( name );
                AudioCacheMap map = AudioCacheService.getCacheMap( name );
                // With no registered map, an existing file is read and a missing one starts a
                // fresh map; in both cases the result is written back below.
                if(map == null)
                    map = file.exists() ? AudioCacheMap.read( file ) : new AudioCacheMap(null);
                // These changes go into the map before the write, so a registered map keeps them
                // even when write throws and ERROR is sent.
                map.setPath( key, path );
                map.setDownloaded( key, true );
                map.setState( key, CacheItem.CacheState.DOWNLOADED );
                map.write( file );
                result = "SAVED";
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent outIntent = new Intent( "com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast." + result );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // putExtras copies every extra of the request, so KEY, PATH and any autoplay extras reach
        // listeners unchanged.
        outIntent.putExtras( intent );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( outIntent );
    }
}
