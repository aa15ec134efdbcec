package nl.talvetec.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener on the main thread whether the delete
 * succeeded.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the result of the delete.
     */
    interface Listener {
        void onDone(boolean success);
    }

    /**
     * The listener told of the result.
     */
    private final Listener listener;

    /**
     * Constructor.
     */
    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Deletes the file at the first path; true when it was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        return (paths.length > 0) && (paths[0] != null) && new File(paths[0]).delete();
    }

    /**
     * Reports the result on the main thread.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDone(result);
        }
    }
}
