/*
 * Uploads a local file into a Dropbox folder, overwriting any file of the same name there.
 * doInBackground returns true only when upload() finishes without a caught exception. A wake lock
 * is held from onPreExecute until onPostExecute or onCancelled, and the result goes to the
 * callbacks with the task id.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DbUploadFileTask extends AsyncTask<Void, Void, Boolean> {

  private final String TAG = getClass().getSimpleName();
  private PowerManager.WakeLock wakeLock;

  private DropboxAPI.UploadRequest request;

  private DropboxAPI<?> dbApi;
  private TaskFragment.TaskCallbacks callbacks;
  private int taskId;

  private File file;
  private String dropboxPath;
  private boolean isRunning;

  public DbUploadFileTask(DropboxAPI<?> dbApi, TaskFragment.TaskCallbacks callbacks, int taskId, Context context, File file, String dropboxPath) {
    this.dbApi = dbApi;
    this.callbacks = callbacks;
    this.taskId = taskId;
    this.file = file;
    this.dropboxPath = dropboxPath;

    PowerManager pm = (PowerManager) context
        .getSystemService(Context.POWER_SERVICE);

    this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    this.isRunning = false;
  }

  public boolean isRunning() {
    return this.isRunning;
  }

  @Override
  protected void onPreExecute() {
    this.wakeLock.acquire();
    if (callbacks != null)
      callbacks.onPreExecute();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    this.isRunning = true;
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(file);

      // Create an overwriting upload request and keep a handle to it
      String path = dropboxPath + File.separatorChar + file.getName();

      // file.length() tells the request how many bytes to read from fis. The request is kept in a
      // field rather than a local variable.
      this.request = this.dbApi.putFileOverwriteRequest(path, fis, file.length(), null);

      // A null request falls through to false.
      if (this.request != null) {
        this.request.upload();
        return true;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (DropboxException e) {
      e.printStackTrace();
    } finally {
      // The stream is closed after both a finished upload and a failure.
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached after a caught FileNotFoundException or DropboxException, or a null request.
    return false;
  }

  @Override
  protected void onCancelled() {
    this.isRunning = false;
    this.wakeLock.release();
    if (callbacks != null)
      callbacks.onCancelled();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    this.isRunning = false;
    this.wakeLock.release();
    if (callbacks != null)
      callbacks.onPostExecute(taskId, result);
  }

}
