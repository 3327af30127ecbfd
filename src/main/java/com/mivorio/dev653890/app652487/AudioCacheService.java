/*
 * Keeps an in-memory map of source URLs to downloaded audio files, tied to a named cache file held
 * in currentFile, and hands the actual work to other services: AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater. Each of those reports back through local broadcasts, which
 * the four inner receivers turn into state changes and AudioCache.* broadcasts for the rest of the
 * app. The fields loadingFile, savingFile and pendingLoadFile keep at most one load and one save
 * of a given name in flight, while pendingDownloads and activeDownloads track running downloads.
 * When the last download ends, the service saves if lastChangeTime is after lastSaveTime and
 * leaves the foreground. A static registry maps cache file names to maps, so a map can be
 * registered under its name before a save or load is started.
 */
package com.mivorio.dev653890.app652487;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound one:
 * each bind returns a new ServiceBinder built around this instance.
 */
public class AudioCacheService extends Service implements CacheEventSource
{
    /**
     * Name of the cache file the in-memory cacheMap belongs to. It stays empty until a file is
     * selected. Downloads carry it as AUDIO_CACHE_FILENAME so that their results can be matched
     * back to it.
     */
    private String                      currentFile                     = "";
    /**
     * Set on every status change and on each load or merge, and compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long                        lastChangeTime;
    /**
     * Copied from saveStartTime only when the saver reports SAVED, so a change made while a save
     * was running still counts as unsaved.
     */
    private long                        lastSaveTime;
    /**
     * Taken when a save starts rather than when it ends, for the reason given on lastSaveTime.
     */
    private long                        saveStartTime;

    /**
     * A load to run once the current save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and loadFile or LOADED clear it when that name's load starts or finishes.
     */
    private String                      pendingLoadFile                 = "";

    /**
     * Every broadcast this service sends or receives goes through this instance. It is assigned in
     * onCreate, so the receivers and broadcast helpers depend on onCreate having run.
     */
    LocalBroadcastManager               broadcastManager;
    private AudioCacheSaverReceiver     saverReceiver;
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;

    private NotificationManager         notificationManager;
    private NotificationCompat.Builder  notificationBuilder;

    // audioCacheFile -> AudioCacheMap
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Source URLs whose downloader results should decrement activeDownloads. The set is created
     * lazily by addPending and set back to null by removePending once it is empty.
     */
    private Set<String>                 pendingDownloads;
    /**
     * Incremented once per download started in download() and lowered by decrementDownloads, which
     * clamps it at zero.
     */
    private int                         activeDownloads;
    /**
     * Name of the normal load in flight. loadFile will not start the same name twice, and the
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR reports clear it.
     */
    private String                      loadingFile;
    /**
     * Name of the save in flight. startSave refuses to start another save of the same name while
     * it is set, and saver reports for any other name are ignored.
     */
    private String                      savingFile;

    /**
     * Handles the AudioCacheSaver reports. Each branch acts only when FILENAME equals savingFile,
     * so a late report from an older save is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.SAVED".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                if(name != null && name.equals( savingFile ))
                {
                    // Records lastSaveTime before savingFile is cleared. Any change timed after
                    // this save began still makes hasUnsavedChanges true.
                    updateLastSave();

                    Intent outIntent = new Intent();
                    outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.SAVED" );
                    outIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", name );
                    broadcastManager.sendBroadcast( outIntent );
   
                    // Clearing this lets startSave accept the same file again, because it refuses
                    // while savingFile equals the name.
                    savingFile = "";

                    if(pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        // The deferred load starts only after the save has ended. loadFile also
                        // clears pendingLoadFile when the names match, and the next line clears it
                        // whatever happened.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved and
                // the next saveIfChanged will try again.
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                if(name != null && name.equals( savingFile ))
                {
                    broadcastCancelled( name );
                    savingFile = "";

                    if(pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.ERROR".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                if(name != null && name.equals( savingFile ))
                {
                    // broadcastError sends ERROR with an empty FILE extra and no message.
                    broadcastError();
                    savingFile = "";

                    if(pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheLoader reports for two kinds of load: a normal load of the current
     * file, and a merge-and-delete load started by loadAndMerge, which the MERGE_AND_DELETE extra
     * marks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.LOADED".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                if(name != null && name.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE", false );
                    if(mergeAndDelete)
                    {
                        // Merge loads never set loadingFile, so it is left alone here. The change
                        // time and LOADED broadcast follow only when mergeAndDelete actually
                        // adopted a map.
                        if(mergeAndDelete(name))
                        {
                            updateLastChange();
                            broadcastLoaded( name );
                        }
                    }
                    else
                    if(name.equals( currentFile ))
                    {
                        // A LOADED report for a file that is no longer current is ignored.
                        // Otherwise selectCache adopts the map registered under the name and
                        // merges the in-memory entries into it if it is a different map. If none
                        // is registered, its call to loadFile does nothing while loadingFile still
                        // holds this name, so no second load starts.
                        selectCache(name, true);
                        if(name.equals(pendingLoadFile))
                            pendingLoadFile = "";
    
                        // Marks the adopted map as changed, so the next saveIfChanged writes the
                        // merged result.
                        updateLastChange();
                        broadcastLoaded( name );
        
                        // Cleared only after selectCache, which depends on loadingFile still
                        // holding the name, as explained above.
                        loadingFile = "";
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                // Only the load in flight counts; a cancel for any other name is dropped.
                if(name != null && name.equals( loadingFile ))
                {
                    broadcastCancelled( name );
                    loadingFile = "";
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                // A missing file in a merge load is stored in shared preferences, so loadAndMerge
                // will not request it again. A missing normal load is reported as a plain error.
                boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE", false );
                if(mergeAndDelete)
                    markNotFound( AudioCacheService.this, name );    // remember that this file is missing
                else
                if(name != null && name.equals( loadingFile ))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.ERROR".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE", false );
                // Errors from merge loads are not reported. Only the tracked normal load produces
                // an ERROR broadcast.
                if(!mergeAndDelete && name != null && name.equals( loadingFile ))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Its SAVED report carries the source URL as KEY and the local file as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.SAVED".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.KEY" );
                if(key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.PATH" );

                    boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY", false );
                    if(autoPlay)
                    {
                        // The auto-play intent is fired before the bookkeeping. A
                        // CanceledException is swallowed, so a stale PendingIntent cannot stop the
                        // DOWNLOADED broadcast below.
                        PendingIntent pendingIntent = intent.getParcelableExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT" );
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches, but the counter is lowered only
                    // for keys this service is tracking as pending.
                    if(isPending(key))
                    {
                        removePending(key);
                        broadcastDownloaded( key, toPath );
                        decrementDownloads();
                    }
                    else
                        broadcastDownloaded( key, toPath );
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.KEY" );
                if(key != null && key.length() > 0)
                {
                    // A cancelled or failed update only clears the pending bookkeeping; nothing is
                    // broadcast.
                    if(isPending(key))
                    {
                        removePending(key);
                        decrementDownloads();
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.ERROR".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.KEY" );
                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        removePending(key);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. AUDIO_CACHE_FILENAME names the cache file the download was
     * started for, and isCur is true when that is the current one. A null file makes isCur false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();
            String file = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.AUDIO_CACHE_FILENAME" );
            boolean isCur = file != null && file.equals(currentFile);

            // Downloads of other cache files are handled only if the key is in the current map

            if("com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADING".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" );
                if(key != null && key.length() > 0)
                {
                    // For the current file, the state is set even for a key the map does not yet
                    // hold. addPending makes the later DOWNLOADED, CANCELLED or ERROR report for
                    // this key lower activeDownloads.
                    if(isCur || cacheMap.contains(key))
                    {
                        String toPath = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH" );
                        cacheMap.setState( key, CacheItem.CacheState.DOWNLOADING );

                        addPending(key);

                        Intent outIntent = new Intent();
                        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.DOWNLOADING" );
                        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", key );
                        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH", toPath );
                        broadcastManager.sendBroadcast( outIntent );
                    }
                }
            }

            if("com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADED".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" );
                if(key != null && key.length() > 0)
                {
                    if(isCur || cacheMap.contains(key))
                    {
                        String toPath = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH" );

                        // Mark in main cache

                        cacheMap.setDownloaded( key, true );
                        // Both flags are set before the auto-play intent fires and before
                        // DOWNLOADED is broadcast, so a receiver that queries the cache sees the
                        // item as downloaded.
                        cacheMap.setState( key, CacheItem.CacheState.DOWNLOADED );

                        boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY", false );
                        if(autoPlay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT" );
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // This must be computed before removePending, which would otherwise make
                        // isPending false for this key.
                        boolean waitForDownload = isCur || isPending(key);

                        removePending(key);

                        broadcastDownloaded( key, toPath );

                        // The counter is lowered after the broadcast. When it reaches zero,
                        // decrementDownloads may save and leave the foreground.
                        if(waitForDownload)
                            decrementDownloads();
                    }

                    // If filename does not match our current, pass the result to the cache updater

                    if(!isCur)
                    {
                        String toPath = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH" );
                        // A result for another cache file goes to AudioCacheUpdater along with the
                        // original extras. This also happens when the key is in the current map,
                        // so both caches record it. startUpdater returns without action when file,
                        // key or path is empty.
                        startUpdater( file, key, toPath, intent );
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.FileDownloader.broadcast.PROGRESS".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" );
                if(key != null && key.length() > 0)
                {
                    if(isCur || cacheMap.contains(key))
                    {
                        // setProgress takes the maximum first, so TOTAL_BYTES is the bar's end.
                        // For example, 1,250,000 of 5,000,000 bytes shows a quarter-full bar.
                        long progressBytes = intent.getLongExtra( "com.mivorio.dev653890.app652487.extra.PROGRESS_BYTES", 0 );
                        long totalBytes = intent.getLongExtra( "com.mivorio.dev653890.app652487.extra.TOTAL_BYTES", 0 );

                        String content;
                        String toPath = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH" );
                        // Shows only the last path segment as the notification text, for example
                        // "/x/audio/track.mp3" becomes "track.mp3".
                        if(toPath != null)
                            content = AudioCacheService.fileName( toPath );
                        else
                            content = "";

                        // Uses the same builder and the same id as the foreground notification
                        // from download(), so each progress report replaces that notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText( content )
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.FileDownloader.broadcast.CANCELLED".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" );
                if(key != null && key.length() > 0)
                {
                    if(isCur || cacheMap.contains(key))
                    {
                        cacheMap.setState( key, CacheItem.CacheState.CANCELLED );
                        // For the current file, the counter is lowered even when the key was not
                        // pending, matching the DOWNLOADED branch.
                        if(isCur || isPending(key))
                        {
                            removePending(key);
                            decrementDownloads();
                        }
                    }
                }
            }
            else
            if("com.mivorio.dev653890.app652487.FileDownloader.broadcast.ERROR".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" );
                if(key != null && key.length() > 0)
                {
                    if(isCur || cacheMap.contains(key))
                    {
                        cacheMap.setState( key, CacheItem.CacheState.ERROR );

                        String reason = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE" );
                        // A non-empty ERROR_MESSAGE is forwarded in the FILE extra of the ERROR
                        // broadcast. Otherwise the generic error with an empty FILE is sent.
                        if(reason != null && reason.length() > 0)
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.ERROR" );
                            outIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILE", reason );
                            broadcastManager.sendBroadcast( outIntent );
                        }
                        else
                            broadcastError();

                        if(isCur || isPending(key))
                        {
                            removePending(key);
                            decrementDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * An optional second listener, called after the STATUS_CHANGE broadcast whenever it is set.
     */
    private CacheEventSource.StatusListener statusListener;

    /**
     * Attached to every map this service adopts, in selectCache, mergeAndDelete and onCreate. Each
     * map status change therefore counts as unsaved and goes out as a STATUS_CHANGE broadcast
     * carrying the state's enum name.
     */
    private CacheEventSource.StatusListener forwardingListener = new CacheEventSource.StatusListener()
    {
        @Override
        public final void onStatusChanged(String sourceUrl, CacheItem.CacheState state)
        {
            updateLastChange();

            Intent outIntent = new Intent();
            outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.STATUS_CHANGE" );
            outIntent.addCategory( Intent.CATEGORY_DEFAULT );
            outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.STATUS", state.name() );
            outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILE", sourceUrl );
            broadcastManager.sendBroadcast( outIntent );

            if(statusListener != null)
                statusListener.onStatusChanged( sourceUrl, state );
        }
    };

    /**
     * Given to every adopted map. It turns the map's delete results into DELETED, or into ERROR
     * with a localized message that names the path.
     */
    private AudioCacheMap.Listener deleteListener = new AudioCacheMap.Listener()
    {
        @Override
        public final void onDeleteResult( String sourceUrl, String filePath, boolean success )
        {
            if(success)
                broadcastDeleted( sourceUrl, filePath );
            else
                broadcastErrorFor( sourceUrl, getString( R.string.unable_to_delete_file, filePath ));
        }
    };

    /**
     * Created with the delete listener only. onCreate attaches forwardingListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private void updateLastChange()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    private void updateLastSave()
    {
        lastSaveTime = saveStartTime;
    }

    /**
     * Both times start at 0, so a fresh service has nothing to save. A change at 2000 ms after a
     * save started at 1500 ms counts as unsaved. A change in the same millisecond as the save's
     * start does not.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile. startSave ignores an empty name, so nothing happens before a file
     * has been selected.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSave( currentFile, cacheMap );
        }
    }

    /**
     * Static registry of maps keyed by cache file name, shared by every instance. A null map
     * removes the entry, and a null or empty name is ignored. The ConcurrentHashMap is created on
     * the first put.
     */
    public static void putCacheMap(String file, AudioCacheMap map)
    {
        if(file != null && file.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if(cacheMaps != null)
            {
                if(map != null)
                {
                    cacheMaps.put( file, map );
                    return;
                }

                cacheMaps.remove( file );
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file)
    {
        if(file != null && file.length() > 0 && cacheMaps != null)
            return cacheMaps.get( file );

        return null;
    }

    /**
     * Registers the map under the name and then starts the saver as a foreground service with
     * FILENAME. The call is refused for an empty name, a null map, or a name that is already being
     * saved.
     */
    private void startSave(String file, AudioCacheMap map)
    {
        if(file != null && file.length() > 0 && map != null && !file.equals( savingFile ))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap( file, map );
            intent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", file );

            // Cleared again when the saver reports back
            savingFile = file;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService( this, intent );
        }
    }

    private void saveCache(String cacheFile)
    {
        startSave( cacheFile, cacheMap );
    }

    /**
     * With no registered map, the map in use (with useCurrent) or a new empty map is registered,
     * and a load is started. The loaded result comes back through LOADED, which calls here again
     * with useCurrent true.
     */
    private void selectCache(String file, boolean useCurrent)
    {
        AudioCacheMap map = getCacheMap( file );
        if(map == null)
        {
            // When switching files (useCurrent false), a fresh empty map replaces cacheMap.
            // selectFile has already registered and saved the old one under the previous name.
            if(!useCurrent || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = forwardingListener;
            putCacheMap( file, cacheMap );
            loadFile( file );
        }
        else
        {
            // The map may have come from the registry rather than from this service, so both
            // listeners are rewired before it is used.
            map.listener = deleteListener;
            map.statusListener = forwardingListener;

            // Merge cache loaded here with what we have in memory

            if(useCurrent && cacheMap != null && map != cacheMap)
                map.merge( cacheMap );

            cacheMap = map;
        }

        // Set in both branches, after cacheMap has been replaced.
        currentFile = file;
    }

    // Adopts the cache map loaded for "name", then deletes its file and marks it as gone
    private boolean mergeAndDelete(String name)
    {
        // The current file is excluded, so its own file is never deleted here. It returns false
        // when the name is empty or no map is registered under it.
        if(name != null && name.length() > 0 && !name.equals( currentFile ))
        {
            AudioCacheMap map = getCacheMap( name );
            if(map != null)
            {
                map.listener = deleteListener;
                map.statusListener = forwardingListener;

                // The in-memory entries are merged into the loaded map, which then becomes
                // cacheMap.
                if(map != cacheMap && cacheMap != null)
                    map.merge( cacheMap );

                cacheMap = map;
                // Registered under currentFile, so the loaded entries now belong to the current
                // cache and are saved with it.
                putCacheMap( currentFile, cacheMap );

                File loadedFile = getFileStreamPath( name );
                String absolutePath = loadedFile.getAbsolutePath();
                if(loadedFile.exists())
                {
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs as a task whose result is ignored.
                    new FileDeleteTask( new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean ok)
                        {
                        }
                    }).execute( absolutePath );
                }

                // Marked as not found so later loadAndMerge calls skip this name, and its registry
                // entry is removed below.
                markNotFound( this, name );

                if(cacheMaps != null)
                    cacheMaps.remove( name );

                return true;
            }
        }

        return false;
    }

    /**
     * The cache file, key and path are all required. The source extras, such as AUTOPLAY and
     * AUTOPLAY_INTENT, are copied first, and then the three values are written over any copies of
     * them.
     */
    private void startUpdater(String cacheFile, String key, String path, Intent source)
    {
        if(cacheFile == null || cacheFile.isEmpty())
            return;
        if(key == null || key.isEmpty())
            return;
        if(path == null || path.isEmpty())
            return;

        Intent intent = new Intent( "com.mivorio.dev653890.app652487.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class );
        if(source != null)
            intent.putExtras( source.getExtras() );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.AUDIO_CACHE_FILENAME", cacheFile );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.KEY", key );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.PATH", path );
        ContextCompat.startForegroundService( this, intent );
    }

    /**
     * Built once and reused for both the foreground and the progress notifications, on the
     * "audio_cache" channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ))
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }

        return notificationBuilder;
    }

    /**
     * file must not be null. Selecting the current name does nothing. If no name has been chosen
     * yet, the in-memory map is kept and registered under the new name. Otherwise, with current
     * "a" and new "b", the map is registered and saved as "a", and then "b" is taken from the
     * registry or loaded into a fresh map.
     */
    public final void selectFile(String file)
    {
        if(file.length() > 0)
        {
            if(cacheMap != null)
            {
                if(file.equals( currentFile ))
                    return;

                if(currentFile == null || currentFile.length() <= 0)
                {
                    selectCache( file, true );
                    return;
                }

                putCacheMap( currentFile, cacheMap );
                saveCache( currentFile );
            }

            selectCache( file, false );
        }
    }

    public final boolean isTracked(String sourceUrl)
    {
        if(cacheMap != null)
            return cacheMap.contains( sourceUrl );

        return false;
    }

    public final boolean isCached(String sourceUrl)
    {
        if(cacheMap != null)
            return cacheMap.isCached( sourceUrl );

        return false;
    }

    /**
     * These lookups return fallbacks (false, an empty item, an empty path) when cacheMap is null,
     * as it is after onDestroy.
     */
    public final CacheItem getCacheItem(String sourceUrl)
    {
        if(cacheMap != null)
            return cacheMap.get( sourceUrl );
        else
            return CacheItem.empty();
    }

    public final String getPath(String sourceUrl)
    {
        if(cacheMap != null)
            return cacheMap.getPath( sourceUrl );
        else
            return "";
    }

    /**
     * The path of a cached file name (CacheItem.fileName) in the cache directory.
     */
    public final String getCachedFilePath(String fileName)
    {
        return new File( AudioCacheMap.directory(), fileName ).getPath();
    }

    final void broadcastCancelled(String fileName)
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.CANCELLED" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( outIntent );
    }

    final void broadcastLoaded(String fileName)
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.LOADED" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( outIntent );
    }

    final void broadcastDeleted(String cacheUrl, String filePath)
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.DELETED" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", cacheUrl );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH", filePath );
        broadcastManager.sendBroadcast( outIntent );
    }

    final void broadcastDownloaded(String cacheUrl, String localPath)
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.DOWNLOADED" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", cacheUrl );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH", localPath );
        broadcastManager.sendBroadcast( outIntent );
    }

    /**
     * Sends no ERROR_MESSAGE and an empty FILE, unlike broadcastErrorFor, which carries both.
     */
    final void broadcastError()
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.ERROR" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILE", "" );
        broadcastManager.sendBroadcast( outIntent );
    }

    final void broadcastErrorFor(String sourceUrl, String message)
    {
        Intent outIntent = new Intent();
        outIntent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.ERROR" );
        outIntent.addCategory( Intent.CATEGORY_DEFAULT );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.ERROR_MESSAGE", message );
        outIntent.putExtra( "com.mivorio.dev653890.app652487.extra.FILE", sourceUrl );
        broadcastManager.sendBroadcast( outIntent );
    }

    final void loadFile(String name)
    {
        if(name != null && name.length() > 0 && !name.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", name );

            // NOTE: This clears loadingFile on finish
            loadingFile = name;

            // Started as a plain service, not a foreground one as the saver is.
            startService( intent );

            // No longer waiting to load this file

            if(name.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * name must not be null. Names flagged in preferences are skipped; for example, a name marked
     * missing has "notfound_" plus the name set to true. The current file is skipped too.
     * loadingFile is not set, so this can run alongside a normal load, and its result returns with
     * MERGE_AND_DELETE set.
     */
    public final void loadAndMerge(String name)
    {
        if(name.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if(prefs != null)
                notFound = prefs.getBoolean( "notfound_" + name, false );

            if(!notFound && !name.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.FILENAME", name );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.MERGE_AND_DELETE", true );

                startService( intent );
            }
        }
    }

    /**
     * The flag is written asynchronously with apply, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String name)
    {
        if(name != null && name.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putBoolean("notfound_" + name, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false with no map, an empty URL, no connection, or an item that is not cached. It
     * returns true otherwise, before the asynchronous delete has finished, and the outcome arrives
     * as DELETED or ERROR. An empty stored path returns true without changing anything.
     */
    public final boolean deleteCachedFile(final String sourceUrl)
    {
        if((cacheMap == null) || (sourceUrl == null) || (sourceUrl.length() == 0))
            return false;

        // Deletes are done only while online

        if(!ConnectivityChecker.isOnline( this ) || !cacheMap.isCached(sourceUrl))
            return false;

        final String fullCachePath = cacheMap.getPath( sourceUrl );
        if(fullCachePath == null || fullCachePath.length() == 0)
            return true;

        final File cacheFile = new File(fullCachePath);
        if(!cacheFile.exists())
        {
            // File is already gone - only reset its status

            cacheMap.setDownloaded( sourceUrl, false );
            cacheMap.setState( sourceUrl, CacheItem.CacheState.READY );
            return true;
        }

        // On success, the callback marks the item as not downloaded, sets it to READY and
        // broadcasts DELETED with the deleted path. On failure it broadcasts a localized error.
        FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
        {
            @Override
            public final void onDeleted(boolean ok)
            {
                if(ok)
                {
                    cacheMap.setDownloaded( sourceUrl, false );
                    cacheMap.setState( sourceUrl, CacheItem.CacheState.READY );
                    broadcastDeleted( sourceUrl, fullCachePath );
                }
                else
                    broadcastErrorFor( sourceUrl, getString( R.string.unable_to_delete_file, fullCachePath ));
            }
        });
        task.execute(fullCachePath);

        return true;
    }

    /**
     * Setting the empty set to null lets isPending and addPending treat "no downloads" as a null
     * set.
     */
    private void removePending(String sourceUrl)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(sourceUrl);
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    final boolean isPending(String sourceUrl)
    {
        return (pendingDownloads != null && sourceUrl != null && pendingDownloads.contains(sourceUrl));
    }

    private void addPending(String sourceUrl)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add( sourceUrl );
    }

    /**
     * The clamp absorbs extra decrements, such as those for keys the receivers added as pending
     * without counting them. With two downloads running, the first finish leaves one and the
     * second reaches zero. At zero the service saves if changed, then leaves the foreground and
     * removes the notification.
     */
    private final void decrementDownloads()
    {
        --activeDownloads;

        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();

            stopForeground( true );
        }
    }

    public final boolean download(String sourceUrl)
    {
        return download(sourceUrl, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The CANCEL request names the current cache file,
     * and the state changes when the downloader's CANCELLED report arrives.
     */
    public final void cancelDownload(String sourceUrl)
    {
        if(cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState( sourceUrl );
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                // Send cancellation request to file downloader

                Intent intent = new Intent( "com.mivorio.dev653890.app652487.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", sourceUrl );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.AUDIO_CACHE_FILENAME", currentFile );
                startService( intent );
            }
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * started. It returns false with no map, an empty URL, or no connection. isPending is checked
     * first, and it accepts a null URL.
     */
    public final boolean download(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if(isPending(sourceUrl))
            return true;

        if(cacheMap == null || sourceUrl == null || sourceUrl.length() == 0)
            return false;
    
        // If the item is cached, check that its file is still there

        if(!overwrite && cacheMap.isCached( sourceUrl ))
        {
            String cachePath = cacheMap.getPath( sourceUrl );
            File file = new File(cachePath);

            // A missing file is downloaded again below

            if(file.exists())
            {
                // A cached item whose file exists is reported as ALREADY_IN_CACHE. No download
                // starts and no counter changes.
                cacheMap.setState( sourceUrl, CacheItem.CacheState.READY );

                Intent intent = new Intent();
                intent.setAction( "com.mivorio.dev653890.app652487.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", sourceUrl );
                intent.putExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH", cachePath );
                broadcastManager.sendBroadcast( intent );

                return true;
            }
        }

        // The connection check comes after the cache check, so cached items are still served while
        // offline.
        if(!ConnectivityChecker.isOnline( this ))
            return false;

        cacheMap.setState( sourceUrl, CacheItem.CacheState.QUEUED );

        String dir = cacheMap.directory();
        File dirFile = new File(dir);
        dirFile.mkdirs();

        // The temporary path is stored as the item's path, so TO_PATH below is that temporary
        // file.
        String outFile = cacheMap.getTempPath( sourceUrl );
        cacheMap.setPath( sourceUrl, outFile );

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI", sourceUrl );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.TO_PATH", cacheMap.getPath( sourceUrl ));
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.ACCEPT_HEADER", "audio/*" );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY", autoPlay );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.AUDIO_CACHE_FILENAME", currentFile );
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.TIMESTAMP", System.currentTimeMillis() );
        if(autoPlayIntent != null)
            intent.putExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT", autoPlayIntent );
        // The downloader always gets OVERWRITE false. The overwrite argument only skips the cache
        // check above.
        intent.putExtra( "com.mivorio.dev653890.app652487.extra.OVERWRITE", false );

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add( "text/html" );
        intent.putStringArrayListExtra( "com.mivorio.dev653890.app652487.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes );

        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter and the foreground state are set before the downloader starts. The URL
        // becomes pending only after that, so a second call for the same URL returns true early.
        activeDownloads++;
        startForeground( R.id.audio_download_notification, notification );
        startService(intent);

        addPending( sourceUrl );
        return true;
    }

    public final void setState(String sourceUrl, CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setState( sourceUrl, state );
    }

    public final void setProgress(String sourceUrl, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(sourceUrl, progress);
    }

    public final void setDownloaded(String sourceUrl, boolean downloaded)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded( sourceUrl, downloaded );
    }

    /**
     * Splits on the last '/' and uses '\\' only when there is no '/'. For example, "a/b\\c" gives
     * "b\\c", and "C:\\x\\a.mp3" gives "a.mp3".
     */
    private static String fileName(String path)
    {
        if(path == null)
            return "";

        // Find the position of the last slash

        int slash = path.lastIndexOf('/');
        if(slash < 0)
            slash = path.lastIndexOf('\\');

        if(slash >= 0)
            return path.substring(slash + 1);

        return path;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder.
        return new ServiceBinder(this);
    }

    /**
     * Sets the static cache directory to "audio" under the app cache directory, then creates the
     * low-importance silent channel on API 26 and later. It then wires the map and registers each
     * receiver once, resetting savingFile and loadingFile as it goes.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
        AudioCacheMap.cacheDirectory = new File( getCacheDir(), "audio" ).getPath();
        notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // An empty or shared EMPTY map is replaced, so the service never writes into
        // AudioCacheMap.EMPTY.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = forwardingListener;

        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev653890.app652487.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev653890.app652487.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev653890.app652487.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev653890.app652487.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver( downloaderReceiver, filter );
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver( saverReceiver, filter );
                savingFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver( loaderReceiver, filter );
                loadingFile = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev653890.app652487.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver( updaterReceiver, filter );
        }
    }

    /**
     * The receivers are unregistered first, so no report arrives during teardown. saveIfChanged
     * runs while cacheMap is still set. The listeners are then detached, because the map may stay
     * in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Supports four actions, and an unknown one is ignored. For save and load, a missing FILENAME
     * falls back to currentFile. With ONLY_IF_CHANGED set and no change since the last completed
     * save, nothing is written. START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals( "com.mivorio.dev653890.app652487.AudioCache.action.SAVE_CACHE" ))
        {
            String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
            if((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0)
                name = currentFile;

            // ONLY_IF_CHANGED skips the save when nothing has changed since the start of the
            // last save that reported SAVED.
            if(!intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.ONLY_IF_CHANGED", false ) || hasUnsavedChanges())
                saveCache( name );
        }
        else
        if(action.equals( "com.mivorio.dev653890.app652487.AudioCache.action.LOAD_CACHE" ))
        {
            String name = intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FILENAME" );
            if((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0)
                name = currentFile;

            loadFile( name );
        }
        else
        if(action.equals( "com.mivorio.dev653890.app652487.AudioCache.action.DOWNLOAD" ))
        {
            download( intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "com.mivorio.dev653890.app652487.extra.AUTOPLAY_INTENT" ));
        }
        else
        if(action.equals( "com.mivorio.dev653890.app652487.AudioCache.action.DELETE" ))
        {
            deleteCachedFile( intent.getStringExtra( "com.mivorio.dev653890.app652487.extra.FROM_URI" ));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
