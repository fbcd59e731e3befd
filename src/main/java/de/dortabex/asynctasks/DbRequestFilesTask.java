/*
 * Lists one Dropbox folder and returns its .bb2 and .mdd files as BuildersDiaryFile entries, with
 * .mdd entries marked as master data. The wake lock is held from onPreExecute until onPostExecute
 * or onCancelled. The list goes to the callbacks together with the task id. An unlinked Dropbox
 * session posts a DbUnlinkedEvent on the default EventBus. Any failure yields an empty or partly
 * filled list rather than null.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.StringHelper;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class DbRequestFilesTask extends
    AsyncTask<Void, Void, ArrayList<BuildersDiaryFile>> {

  private final String TAG = getClass().getSimpleName();
  private PowerManager.WakeLock wakeLock;

  private DropboxAPI<?> dbApi;
  private TaskFragment.TaskCallbacks callbacks;
  private int taskId;
  private String path;
  private boolean isRunning;

  public DbRequestFilesTask(DropboxAPI<?> dbApi, TaskFragment.TaskCallbacks callbacks, int taskId, Context context, String path) {
    this.dbApi = dbApi;
    this.callbacks = callbacks;
    this.taskId = taskId;
    this.path = path;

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
  protected ArrayList<BuildersDiaryFile> doInBackground(Void... voids) {
    this.isRunning = true;

    ArrayList<BuildersDiaryFile> result = new ArrayList<>();

    try {
      // The list flag true asks for the folder's children in contents.
      DropboxAPI.Entry existingEntry = this.dbApi.metadata(path, 0,
          null, true, null);

      if (existingEntry != null && existingEntry.contents != null) {
        for (DropboxAPI.Entry entry : existingEntry.contents) {
          // Directories are skipped. Only names whose extension equals "bb2" or "mdd" are kept.
          if (!entry.isDir
              && (StringHelper.getFileExtension(entry.fileName()).equals("bb2") || StringHelper.getFileExtension(entry.fileName()).equals("mdd"))) {

            // Dropbox's modification timestamp is converted to a Date for the file entry.
            Date dropBoxDate = DateHelper.getDropboxDate(entry.modified);

            BuildersDiaryFile file = new BuildersDiaryFile(entry.fileName(),
                "", dropBoxDate);

            if (StringHelper.getFileExtension(entry.fileName()).equals("mdd"))
              file.setMasterdataFile(true);

            result.add(file);
          }
        }
      }
    } catch (DropboxUnlinkedException e) {
      EventBus.getDefault().post(new Event.DbUnlinkedEvent());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Always non-null, so callbacks can iterate without a null check.
    return result;
  }

  @Override
  protected void onCancelled() {
    this.isRunning = false;
    this.wakeLock.release();
    if (callbacks != null)
      callbacks.onCancelled();
  }

  @Override
  protected void onPostExecute(ArrayList<BuildersDiaryFile> result) {
    this.isRunning = false;
    this.wakeLock.release();
    if (callbacks != null)
      callbacks.onPostExecute(taskId, result);
  }

}
