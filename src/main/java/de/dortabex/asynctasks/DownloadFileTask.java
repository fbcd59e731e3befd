/*
 * Downloads one Dropbox file into the local diaries directory on a background thread, then
 * refreshes the autocompletion values from a Completer.xml in the Dropbox root and records which
 * builders diary is current. The diary name is taken from AppContext at construction, used by
 * doInBackground to choose a sync branch, and written back in onPostExecute. For master data
 * downloads (flag set or a name containing ".mdd") onPostExecute reads the diary name out of the
 * downloaded file, updates master data when that diary exists locally, and sends a "SYNCREADY"
 * local broadcast. A screen-dim wake lock is held from onPreExecute until completion or
 * cancellation, and any failure reaches Callback.onError.
 */
package de.dortabex.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import de.dortabex.AppContext;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private static final String TAG = "DownloadFileTask";
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set by doInBackground when a step fails and read in onPostExecute; when it is non-null the
     * callback gets onError instead of onDownloadComplete.
     */
    private Exception mException;
    private PowerManager.WakeLock wakeLock;
    private boolean masterdatafile = false;
    /**
     * Snapshot of the current diary file name; the Runnable in onPostExecute may replace it with
     * the name stored in the downloaded .mdd file.
     */
    private String currentDiary = "";

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient,  boolean masterdatafile, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is acquired without a timeout in onPreExecute, so it stays held until
        // onPostExecute or onCancelled releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        this.masterdatafile = masterdatafile;
        currentDiary = AppContext.getInstance().getCurrentBuildersDiaryFileName();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        wakeLock.acquire();
    }

    @Override
    protected void onCancelled(File result) {
        super.onCancelled(result);
        // isHeld guards the release, because releasing a reference-counted wake lock that is not
        // held throws.
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    protected void onPostExecute(final File result) {
        super.onPostExecute(result);
        if (wakeLock.isHeld())
            wakeLock.release();

        AppContext.getInstance().getCurrentBuildersDiaryFileName();
        // Writes the construction-time diary name back to AppContext, replacing whatever
        // doInBackground stored, including metadata.getName() for downloads that are not master
        // data.
        AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDiary);

        // A null result (failed download) skips both the master data update and the broadcast; a
        // file named for example "base.mdd" takes this path even when masterdatafile is false.
        if (result != null && (masterdatafile || result.getName().contains(".mdd"))) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Looks up the file by name in the diaries directory, where doInBackground
                    // wrote it; if it is missing, currentDiary keeps its snapshot value.
                    File masterdata = new File(DeviceHelper.getDiariesDirectoryPath() + File.separator + result.getName());
                    if (masterdata.exists())
                        currentDiary = Helper.getCurrentFileNameFromMdd(masterdata);

                    if (DeviceHelper.isDiaryAvailable(currentDiary)) {
                        DeviceHelper.updateMasterData((Activity) mContext, result.getName(), currentDiary);

                        // für Export und Ergänzungen kommt keine Info
                        if (SyncModusController.getInstance(mContext).getSyncModi(currentDiary) != SyncModusController.SYNC_MODI_IMPORT_EXPORT)
                            Helper.showThatBaseDataWasSynched((Activity) mContext, true);
                    }
                    else {
                        // When the diary named in the master data is not on the device, the
                        // database name reported by SqlManager becomes the current diary instead.
                        String databaseName = SqlManager.getInstance().getDatabaseName();
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(databaseName);

                    }
                }
            });

            // onPostExecute already runs on the main thread, so runOnUiThread runs the Runnable at
            // once and the master data update finishes before this broadcast is sent.
            LocalBroadcastManager br = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent("SYNCREADY");
            br.sendBroadcast(intent);
        }

        // A null callback is allowed; the wake lock release, the diary restore and the broadcast
        // still happen.
        if (mCallback != null) {
            if (mException != null)
                mCallback.onError(mException);
            else
                mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first argument is downloaded; executing with no arguments throws here, outside
        // the try block.
        FileMetadata metadata = params[0];
        File path;
        try {

            path = new File(DeviceHelper.getDiariesDirectoryPath());
            File file = new File(path, metadata.getName());

            if (!path.exists()) {
                if (!path.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + path);
                }
            } else if (!path.isDirectory()) {
                // An existing non-directory at the target path ends the task with a null result
                // and an IllegalStateException for onError.
                mException = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }

            // Passing the revision downloads exactly the version described by the metadata, not
            // whatever is newest. The request is made before the local file is opened, so a failed
            // request leaves an existing local file as it is.
            DbxDownloader<FileMetadata> downloader = mDbxClient.files().download(metadata.getPathLower(), metadata.getRev());
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                downloader.download(outputStream);
            } finally {
                // Closing in finally releases the stream even when the transfer throws; the local
                // file may then be left partly written.
                outputStream.close();
            }

            // The Completer step runs only after the main file was written; when loadCompleterFile
            // returns false the autocompletion values are left unchanged.
            if (loadCompleterFile()) {
                StringBuffer fileContent = new StringBuffer();
                String line;
                String completerXmlFileName = "Completer.xml";


                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(AppContext.getContext().openFileInput(completerXmlFileName)));

                    // readLine strips line terminators, so the lines are joined with no separator
                    // between them.
                    while ((line = reader.readLine()) != null) {
                        fileContent.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                String savedCompletedXml = fileContent.toString();

                // The buffer's string is never null; it is empty when Completer.xml could not be
                // read or has no content.
                if (savedCompletedXml != null && !savedCompletedXml.equals("")) {
                    AutoCompleter.getInstance().saveValuesFromXml(savedCompletedXml);
                }
                else {
                    L.e("Could not read values from Completer.xml from dropbox!");
                }
            }

            // Three cases: master data in the entry-export sync mode updates master data if the
            // diary exists locally, other master data keeps the snapshot diary, and any other file
            // becomes the current diary itself.
            if (masterdatafile && SyncModusController.getInstance(mContext).getSyncModi(currentDiary) == SyncModusController.SYNC_MODI_ENTRY_EXPORT)
            {
                // Stammdaten updaten, wenn das Bautagebuch schon auf dem Gerät ist
                if (DeviceHelper.isDiaryAvailable(currentDiary))
                    DeviceHelper.updateMasterData((Activity) mContext, metadata.getName(), currentDiary);
                else
                    AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDiary);
            }
            else if (masterdatafile)
            {
                AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDiary);
            }
            else
            {
                AppContext.getInstance().setCurrentBuildersDiaryFileName(metadata.getName());
            }

            return file;

        } catch (Exception e) {
            // Any exception from the download, the Completer step or the diary update ends here;
            // the task then returns null and onPostExecute reports onError.
            mException = e;
        }

        return null;
    }

    /**
     * Fetches "/Completer.xml" from the Dropbox root, newest revision since no rev is passed, into
     * the app's private files directory. The local file is opened for writing, and so truncated,
     * before the download starts, so a failed download leaves it empty or partial. Returns true
     * only when the download completed; every exception is printed and yields false.
     */
    private boolean loadCompleterFile()
    {
        FileOutputStream outputStream = null;
        try {
            File path = AppContext.getContext().getFilesDir();
            File file = new File(path.getAbsolutePath(), "Completer.xml");
            if (!file.exists())
            {
                if (!file.createNewFile()) {
                    L.e("Could not create file Completer.xml");
                    return false;
                }
            }

            outputStream = new FileOutputStream(file);
            mDbxClient.files().download("/" + "Completer.xml", null)
                    .download(outputStream);
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both the success and failure paths; a close error is only
            // printed and does not change the returned value.
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return false;

    }
}
