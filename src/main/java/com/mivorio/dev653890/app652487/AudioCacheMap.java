/*
 * Keeps per-URL cache entries in a concurrent map. get never returns null, and the mutators create
 * an entry on first use. setState reports only real changes to statusListener. setDownloaded
 * deletes the file of a copy that stops being kept, on a FileDeleteTask, and reports to listener.
 * cacheDirectory is static and shared by every map, so getTempPath depends on it being set first.
 */
package com.mivorio.dev653890.app652487;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps source URLs to their CacheItems. A state change is reported to statusListener; the result
 * of deleting a copy that is no longer kept goes to listener. Written to a cache file as one JSON
 * object keyed by URL.
 */
public class AudioCacheMap
{
    interface Listener
    {
        /**
         * ok is the result FileDeleteTask reports for deleting path.
         */
        void onDeleteResult(String url, String path, boolean ok);
    }

    /**
     * EMPTY has no listener, so delete results for its entries are reported to no one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Directory of the downloaded files; AudioCacheService sets it when it is created
    static String cacheDirectory = "";

    Listener listener;
    CacheEventSource.StatusListener statusListener;
    /**
     * ConcurrentHashMap keeps get and putIfAbsent atomic across threads and rejects null keys,
     * which is why contains and get check url first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(Listener listener)
    {
        this.listener = listener;
    }

    static String directory()
    {
        return cacheDirectory;
    }

    boolean contains(String url)
    {
        return url != null && items.containsKey( url );
    }

    /**
     * True when the entry has a downloaded copy: kept, or just downloaded.
     */
    boolean isCached(String url)
    {
        CacheItem item = get( url );
        return item.cached || item.state == CacheItem.CacheState.DOWNLOADED;
    }

    /**
     * The entry itself, or an empty item when the URL is not tracked.
     */
    CacheItem get(String url)
    {
        CacheItem item = url != null ? items.get( url ) : null;
        // Changing the returned empty item adds no entry; only the setters add one.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem getOrAdd(String url)
    {
        CacheItem item = items.get( url );
        if(item == null)
        {
            // putIfAbsent settles a race: if another thread added the URL in between, its item is
            // used and the new one is dropped.
            CacheItem existing = items.putIfAbsent( url, item = new CacheItem() );
            if(existing != null)
                item = existing;
        }
        return item;
    }

    String getPath(String url)
    {
        return get( url ).path;
    }

    /**
     * Where a download of url goes: the cache directory, with the URL's hash in front of its file
     * name so that two URLs never share a file.
     */
    String getTempPath(String url)
    {
        // Example: for a URL ending in /song.mp3 the name is the hash in hex, then "_", then
        // song.mp3, placed under cacheDirectory.
        return new File( cacheDirectory, Integer.toHexString( url.hashCode() ) + "_" + URLUtil.guessFileName( url, null, null )).getPath();
    }

    void setPath(String url, String path)
    {
        CacheItem item = getOrAdd( url );
        item.path = path;
        // fileName is kept in step with path; an empty path gives an empty file name.
        item.fileName = new File( path ).getName();
    }

    CacheItem.CacheState getState(String url)
    {
        return get( url ).state;
    }

    void setState(String url, CacheItem.CacheState state)
    {
        CacheItem item = getOrAdd( url );
        // Setting the current state again notifies no one.
        if(item.state != state)
        {
            item.state = state;
            if(statusListener != null)
                statusListener.onStatusChanged( url, state );
        }
    }

    /**
     * A kept copy that is no longer kept has its file deleted in the background; listener hears
     * the URL, the path and whether the file is gone.
     */
    void setDownloaded(final String url, boolean downloaded)
    {
        CacheItem item = getOrAdd( url );
        // Only a change from kept to not kept drops a copy; marking an entry that is already not
        // kept deletes nothing.
        boolean dropped = item.cached && !downloaded;
        item.cached = downloaded;
        final String path = item.path;
        // The delete is skipped when no path is recorded or the file is already gone, and then
        // listener hears nothing.
        if(dropped && path.length() > 0 && new File( path ).exists())
        {
            new FileDeleteTask( new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean ok)
                {
                    // listener is read when the delete finishes, so a listener set or cleared in
                    // the meantime is the one used.
                    if(listener != null)
                        listener.onDeleteResult( url, path, ok );
                }
            }).execute( path );
        }
    }

    void setProgress(String url, int progress)
    {
        getOrAdd( url ).progress = progress;
    }

    /**
     * Takes in other's entries. For a URL in both, other's state, path and position win where it
     * has them, and a copy kept by either stays kept.
     */
    void merge(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem theirs = entry.getValue();
            // A URL new to this map takes other's item object itself, so both maps then share that
            // item.
            CacheItem mine = items.putIfAbsent( entry.getKey(), theirs );
            // When mine == theirs the maps already share the item, so there is nothing to merge.
            if(mine == null || mine == theirs)
                continue;
            // Example: mine DOWNLOADED and theirs NONE keeps DOWNLOADED; any other state of theirs
            // replaces it.
            if(theirs.state != CacheItem.CacheState.NONE)
                mine.state = theirs.state;
            if(theirs.path.length() > 0)
                setPath( entry.getKey(), theirs.path );
            if(theirs.progress != 0)
                mine.progress = theirs.progress;
            // The OR keeps a copy kept by either side; merge never unmarks a copy and never
            // deletes files.
            mine.cached |= theirs.cached;
        }
    }

    /**
     * Reads a map written by write. A malformed file throws IOException.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(InputStream in = new FileInputStream( file ))
        {
            byte[] buffer = new byte[8192];
            for(int count; (count = in.read( buffer )) > 0; )
                bytes.write( buffer, 0, count );
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            // Decoded as UTF-8, the encoding write uses.
            JSONObject json = new JSONObject( bytes.toString( "UTF-8" ));
            for(Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String url = keys.next();
                JSONObject entry = json.getJSONObject( url );
                CacheItem item = map.getOrAdd( url );
                // A missing state key or an unknown state name throws, and the whole read then
                // fails as a malformed file.
                item.state = CacheItem.CacheState.valueOf( entry.getString( "state" ));
                // Missing path, cached and progress keys fall back to "", false and 0.
                map.setPath( url, entry.optString( "path" ));
                item.cached = entry.optBoolean( "cached" );
                item.progress = entry.optInt( "progress" );
            }
        }
        catch(JSONException | IllegalArgumentException e)
        {
            throw new IOException( "Malformed cache file " + file, e );
        }
        return map;
    }

    /**
     * Writes to a temporary file first, so a failed write leaves the old file whole.
     */
    void write(File file) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Each entry is stored under its URL with the same four keys read expects.
                json.put( entry.getKey(), new JSONObject().put( "state", item.state.name() ).put( "path", item.path )
                        .put( "cached", item.cached ).put( "progress", item.progress ));
            }
        }
        catch(JSONException e)
        {
            throw new IOException( e );
        }

        // The .tmp file sits beside the target, so the rename stays within one directory.
        File temp = new File( file.getPath() + ".tmp" );
        try(OutputStream out = new FileOutputStream( temp ))
        {
            out.write( json.toString().getBytes( "UTF-8" ));
        }
        // A failed rename deletes the temporary file and reports the write as failed, with the
        // target left as it was.
        if(!temp.renameTo( file ))
        {
            temp.delete();
            throw new IOException( "Unable to write " + file );
        }
    }
}
