/*
 * Run with one path: the file is deleted off the main thread, and the outcome goes to the
 * callback, which may be null.
 */
package com.evletix.duetomadella.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Called on the main thread after the delete.
     */
    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public DeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted);
        }
    }
}
