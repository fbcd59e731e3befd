/*
 * Downloads one named file from Dropbox into the local diaries directory, then downloads
 * Completer.xml into app storage and passes its text to AutoCompleter. onPreExecute takes a
 * dim-screen wake lock and notifies the callbacks. doInBackground runs both downloads on a worker
 * thread. onPostExecute or onCancelled then releases the lock, clears isRunning and reports to the
 * callbacks. The diary name captured at construction is shared by loadFile and its result
 * handling. After a successful master data download, the UI shows a sync confirmation or a
 * wrong-mode message, and a SYNCREADY local broadcast is sent.
 */
package de.dortabex.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;
import com.devspark.appmsg.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import de.dortabex.AppContext;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.persistence.AutoCompleter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DbDownloadFileTask extends AsyncTask<Void, Void, Boolean> {

  private final String TAG = getClass().getSimpleName();
  private PowerManager.WakeLock wakeLock;

  private Context context;
  private DropboxAPI<?> dbApi;
  private TaskFragment.TaskCallbacks callbacks;
  private int taskId;
  private String fileName;
  private boolean masterdatafile;
  private File file = null;
  private boolean isRunning;
  private String currentDiary;

  public DbDownloadFileTask(DropboxAPI<?> dbApi, TaskFragment.TaskCallbacks callbacks, int taskId, Context context,
      String fileName, boolean masterdatafile) {
    this.dbApi = dbApi;
    this.callbacks = callbacks;
    this.taskId = taskId;
    this.fileName = fileName;
    this.masterdatafile = masterdatafile;
    this.context = context;

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // The lock is created here but held only from onPreExecute until onPostExecute or onCancelled
    // releases it.
    this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

    // Snapshot of the current diary name. loadFile restores AppContext to this value when the
    // diary named inside a master data file is not available.
    this.currentDiary = AppContext.getInstance().getCurrentBuildersDiaryFileName();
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
    // The main file's result is what the task returns. The Completer.xml download that follows
    // cannot change it.
    boolean returnValue = this.loadFile();

    // A cancelled task skips Completer.xml entirely, and AsyncTask then calls onCancelled instead
    // of onPostExecute.
    if (this.isCancelled())
      return false;

    // Completer.xml is fetched even when loadFile failed.
    if (this.loadCompleterFile()) {
      BufferedReader reader = null;

      StringBuffer builder = new StringBuffer();

      try {
        reader = new BufferedReader(new InputStreamReader(AppContext.getContext().openFileInput(
            "Completer.xml")));

        String line;
        // readLine drops line breaks, so "<a>\n<b>" is collected as "<a><b>".
        while ((line = reader.readLine()) != null)
          builder.append(line);
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (reader != null)
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }

      String xml = builder.toString();

      // toString never returns null here. Empty text, from an empty file or a read that failed
      // before any line, is logged and leaves the stored autocomplete values untouched.
      if (xml != null && !xml.equals(""))
        AutoCompleter.getInstance().saveValuesFromXml(xml);
      else
        L.e("Could not read values from Completer.xml from dropbox!");
    }

    return returnValue;
  }

  private boolean loadCompleterFile() {
    FileOutputStream outputStream = null;

    try {
      File file = new File(AppContext.getContext().getFilesDir().getAbsolutePath(), "Completer.xml");

      if (!file.exists()) {
        if (!file.createNewFile()) {
          L.e("Could not create file Completer.xml");
          return false;
        }
      }

      // Write Completer.xml from dropbox into the local file
      outputStream = new FileOutputStream(file);

      dbApi.getFile("/" + File.separatorChar + "Completer.xml", null,
          outputStream, null);

      // Reached only when getFile threw nothing. Every caught exception falls through to false,
      // and the finally block closes the stream on both paths.
      return true;
    } catch (DropboxException e) {
      e.printStackTrace();
    } catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (outputStream != null)
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }

    return false;
  }

  private boolean loadFile() {
    BufferedOutputStream bos = null;
    BufferedInputStream fos = null;
    File modifiedFile = null;
    boolean existed = false;

    boolean succeeded = false;

    try {
      modifiedFile = new File(DeviceHelper.getDiariesDirectoryPath(), fileName);

      // existed records whether the local file was there before this call. It decides below
      // whether a failed download may delete the file.
      existed = modifiedFile.exists();
      if (!existed)
        modifiedFile.createNewFile();

      // Download the file.
      DropboxAPI.DropboxInputStream info = dbApi.getFileStream("/" + File.separatorChar
          + fileName, null);

      fos = new BufferedInputStream(info);

      bos = new BufferedOutputStream(new FileOutputStream(modifiedFile));

      byte[] data = new byte[1024];
      int i;

      // Copies in chunks of up to 1024 bytes and checks for cancellation before each write.
      // Cancelling leaves a partial file and succeeded false.
      while ((i = fos.read(data, 0, 1024)) != -1) {
        if (this.isCancelled())
          break;

        bos.write(data, 0, i);
      }

      // Success needs the copy to reach end of stream without cancellation.
      if (!this.isCancelled())
        succeeded = true;
    } catch (IOException e) {
      e.printStackTrace();
      succeeded = false;
    } catch (DropboxException e) {
      e.printStackTrace();
      succeeded = false;
    } finally {
      if (bos != null)
        try {
          bos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }

    // If this is a master data file and the snapshot diary is not in import/export mode, the diary
    // name is read from the file. Other master data files reset the current name to the snapshot.
    // A plain diary file becomes the current diary itself.
    if (succeeded) {
      // set new current builders diary file name
      if (masterdatafile
          && SyncModusController.getInstance(context)
              .getSyncModi(this.currentDiary) != SyncModusController.SYNC_MODI_IMPORT_EXPORT) {

        File currentMddFile = new File(DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName);
        String currentDiaryName = this.currentDiary;

        // If the file is missing, currentDiary keeps the snapshot value.
        if (currentMddFile.exists())
          this.currentDiary = Helper.getCurrentFileNameFromMdd(currentMddFile);

        if (DeviceHelper.isDiaryAvailable(this.currentDiary)) {
          // The context must be an Activity here for the cast to succeed.
          DeviceHelper.updateMasterData((Activity) context, fileName, this.currentDiary);
        } else
          AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDiaryName);

      } else if (masterdatafile)
        AppContext.getInstance()
            .setCurrentBuildersDiaryFileName(this.currentDiary);
      else
        AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
    } else if (!existed || bos != null) {
      // An existing local file is only removed once it has been opened for writing.
      if (modifiedFile != null && modifiedFile.exists()) {
        // Runs after a failed download when the file was created by this call or was opened for
        // writing.
        if (!modifiedFile.delete())
          L.e("Could not delete corrput file!");
        else {
          // If the deleted file was the current diary, the current name is cleared.
          if (fileName.equals(this.currentDiary))
            AppContext.getInstance().setCurrentBuildersDiaryFileName("");
        }
      } else
        L.e("Corrput file does not exists!");
    }

    return succeeded;
  }

  @Override
  protected void onCancelled() {
    this.isRunning = false;
    this.wakeLock.release();
    if (callbacks != null)
      callbacks.onCancelled();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    this.isRunning = false;
    this.wakeLock.release();
    // Only successful master data downloads trigger UI feedback and the SYNCREADY broadcast.
    if (success && masterdatafile) {

      ((Activity) context).runOnUiThread(new Runnable() {

        @Override
        public void run() {

          // The sync mode is looked up under the matching diary name, e.g. "site.mdd" becomes
          // "site.bb2".
          if (SyncModusController.getInstance(context).getSyncModi(fileName.replace(".mdd", ".bb2")) != SyncModusController.SYNC_MODI_IMPORT_EXPORT)
            Helper.showThatBaseDataWasSynched((Activity) context, true);
          else
            try {
              AppMsg.Style style = new AppMsg.Style(8000, R.color.alert);
              AppMsg.makeText((Activity) context, context.getString(de.dortabex.R.string.msg_sync_wrong_export_mode),
                  style).show();
            } catch (Exception e) {
              // A failure while showing the message is only printed, so the broadcast and
              // callbacks still run.
              e.printStackTrace();
            }
        }
      });

      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SYNCREADY"));
    }

    // Called on every non-cancelled completion, with false for a failed download.
    if (callbacks != null)
      callbacks.onPostExecute(taskId, success);
  }

}
