package com.evneria.AlfarizkiDev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is missing or can't be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        callback.onDeleteResult(deleted);
    }
}
