/*
 * Runs one File.delete in doInBackground and passes the outcome to the callback in onPostExecute
 * on the main thread.
 */
package com.mivorio.dev453956.app976468;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, given by its absolute path, off the main thread and reports back on it. A file
 * that is already gone counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDone(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete() returns false for a missing file, so the exists check turns that case into
        // success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDone(success);
    }
}
