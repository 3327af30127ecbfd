/*
 * Static downloader with no state of its own: one fetch call opens the connection, checks the
 * status and MIME type, then streams the body through a buffer sized by the caller before swapping
 * the finished file in. The TransferListener is asked first for the total size, then for its
 * buffer size, then after every chunk whether to stop.
 */
package com.mivorio.dev653890.app652487;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET. The body goes to a ".part" file beside the target,
 * which is renamed to the target only once the whole body has arrived, so the target never holds
 * a partial download.
 */
public final class FileFetcher
{
    public interface TransferListener
    {
        int getBufferSize();

        // returns true when the transfer should stop
        boolean onProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher()
    {
    }

    /**
     * Throws IOException for a response other than 200, for a MIME type in unacceptableMimeTypes
     * and for a failed transfer. Returns without touching the target when the listener stops it.
     */
    public static void fetch(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL( uri ).openConnection();
        // For a target music.mp3 the body goes to music.mp3.part in the same folder.
        File part = new File( to.getPath() + ".part" );
        try
        {
            if(acceptHeader != null)
                connection.setRequestProperty( "Accept", acceptHeader );

            // Reading the response code sends the request, so the Accept header has to be set
            // before this line.
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri );

            String type = connection.getContentType();
            if(type != null && unacceptableMimeTypes != null)
            {
                // A header such as "Audio/MPEG; charset=x" becomes "audio/mpeg"; the blocklist
                // entries are lower-cased too, so the match ignores case.
                type = type.split( ";" )[0].trim().toLowerCase( Locale.US );
                for(String bad : unacceptableMimeTypes)
                    if(type.equals( bad.toLowerCase( Locale.US )))
                        throw new IOException( "Unacceptable MIME type " + type + ": " + uri );
            }

            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes( Math.max( connection.getContentLengthLong(), 0 ));

            boolean stopped = false;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( part ))
            {
                byte[] buffer = new byte[listener.getBufferSize()];
                long transferred = 0;
                int count;
                while(!stopped && (count = in.read( buffer )) > 0)
                {
                    out.write( buffer, 0, count );
                    transferred += count;
                    stopped = listener.onProgress( transferred );
                }
            }

            if(!stopped)
            {
                // renameTo can refuse to replace an existing file, so the old target is removed
                // first; if the rename still fails, the finally block deletes the part file.
                to.delete();
                if(!part.renameTo( to ))
                    throw new IOException( "Unable to write " + to );
            }
        }
        finally
        {
            connection.disconnect();
            part.delete();
        }
    }
}
