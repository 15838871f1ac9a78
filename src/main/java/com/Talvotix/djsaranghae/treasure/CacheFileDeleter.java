package com.Talvotix.djsaranghae.treasure;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it was deleted.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public CacheFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
