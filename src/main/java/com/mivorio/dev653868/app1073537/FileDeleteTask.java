package com.mivorio.dev653868.app1073537;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells its callback on the main
 * thread whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete()) {
                // Keeps going after a failure so that every path is tried. A single failure makes
                // the whole result false.
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback, the result is dropped.
        if (this.callback != null) {
            this.callback.onComplete(success);
        }
    }
}
