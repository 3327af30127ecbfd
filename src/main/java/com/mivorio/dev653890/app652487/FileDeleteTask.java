/*
 * Runs file removal on an AsyncTask worker and reports one combined flag: the paths go to
 * execute(), and the callback is fixed at construction and hears back once the task finishes.
 */
package com.mivorio.dev653890.app652487;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background. The callback hears on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;
        for(String path : paths)
        {
            File file = new File(path);
            // delete() returns false for a file that was already absent, so exists() decides: a
            // path that is gone either way leaves ok true, and only a file that remains makes the
            // result false.
            if(!file.delete() && file.exists())
                ok = false;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        if(callback != null)
            callback.onDeleted( ok );
    }
}
