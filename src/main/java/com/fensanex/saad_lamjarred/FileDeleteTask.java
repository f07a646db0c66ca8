/*
 * Deletes the given paths on a background thread, then passes true to the callback on the main
 * thread only if every delete succeeded.
 */
package com.fensanex.saad_lamjarred;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried even after a failure, and with no paths the result stays true.
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
