/*
 * Background deletion with a one-shot callback: doInBackground deletes each path, and
 * onPostExecute passes the combined result to the callback on the main thread.
 */
package com.ixlerel.dev5495.app86627;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;

        for (String path : paths)
        {
            // &= still runs delete() for every path after a failure, unlike &&. A missing file
            // counts as a failure, and an empty list of paths gives true.
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
