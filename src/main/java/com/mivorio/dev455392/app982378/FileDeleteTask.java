/*
 * Deletes one file on a background thread and hands the result of File.delete to a callback on the
 * main thread.
 */
package com.mivorio.dev455392.app982378;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
