/*
 * Fetches one Dropbox folder listing on a background thread. A thrown exception is stored and
 * reported through onError instead of the result. isRunning is true from onPreExecute until
 * onPostExecute or onCancelled.
 */
package de.dortabex.asynctasks;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists the entries of one Dropbox folder; params[0] is its path ("" is the app folder's root).
 * The callback receives the result or the error on the UI thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private Exception mException;
    private boolean isRunning = false;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        isRunning = false;

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        // After a cancel, onPostExecute does not run, so neither callback fires.
        isRunning = false;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return mDbxClient.files().listFolder(params[0]);
        } catch (Exception e) {
            mException = e;
        }

        // The result is null only after an exception, and onPostExecute then calls onError
        // instead.
        return null;
    }
}
