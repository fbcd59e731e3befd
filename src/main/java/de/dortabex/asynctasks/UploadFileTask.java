/*
 * Uploads one local file to a Dropbox folder on a background thread with the v2 client,
 * overwriting any file already at the target path. A screen-dim wake lock is taken in onPreExecute
 * and released in onPostExecute or onCancelled. doInBackground only records a failure;
 * onPostExecute then turns the outcome into one Callback call on the UI thread.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private static final String TAG = "UploadFileTask";

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written in doInBackground and read in onPostExecute; non-null means the upload failed.
     */
    private Exception mException;
    private PowerManager.WakeLock wakeLock;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    public UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Created here but held only from onPreExecute until the task finishes or is cancelled.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    }

    @Override
    protected void onPreExecute() {
        wakeLock.acquire();
    }

    @Override
    protected void onCancelled(FileMetadata result) {
        super.onCancelled(result);
        // The guard skips release when the lock is not held; a cancelled task gets no Callback
        // call.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            // A null result without a stored exception is still reported as an error, with null as
            // the cause.
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        // Expects execute(localPath, remoteFolder); with fewer than two strings this fails with an
        // index error before any upload.
        String localUri = params[0];
        File localFile = new File(localUri);
        String remoteFolderPath = params[1];

        String fileName = localFile.getName();

        // Upload to Dropbox
        try (FileInputStream inputStream = new FileInputStream(localFile)) {
            // The target is the folder plus the local file name, e.g. /backup and /sdcard/site.bb2
            // give /backup/site.bb2.
            return mDbxClient.files().uploadBuilder(remoteFolderPath + "/" + fileName)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            mException = e;
            return null;
        }
    }
}
