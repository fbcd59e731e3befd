/*
 * Runs the app's background jobs from a fragment that is kept across activity recreation, so
 * running tasks and the fields that hold them survive a configuration change. Each job has its own
 * field and a start method that builds a new task only when none of that kind is running; some
 * jobs also have a cancel method that stops the task and clears the field. Results flow back
 * through TaskCallbacks, which the hosting activity must implement; onAttach binds it and onDetach
 * clears it. The Dropbox folder listing is assembled here directly: listed files become
 * BuildersDiaryFile entries, and a matching master-data file is fetched in the background.
 */
package de.dortabex.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import de.dortabex.AppContext;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.helpers.DropboxClientFactory;
import de.dortabex.helpers.StringHelper;
import de.dortabex.models.BuildersDiaryFile;

import java.io.File;
import java.util.ArrayList;

public class TaskFragment extends Fragment {

    /**
     * Task ids passed into each task and handed back in TaskCallbacks.onPostExecute, so a single
     * activity callback can tell which job produced a result.
     */
    public static final int DB_REQUEST_FILES_TASK = 1;
    public static final int DB_UPLOAD_FILE_TASK = 2;
    public static final int DB_DOWNLOAD_FILE_TASK = 3;
    public static final int RESET_DATABASE_TASK = 4;
    public static final int EXECUTE_DATABASE_OPERATION_TASK = 5;
    public static final int RESET_AUTOCOMPLETER_TASK = 6;
    public static final int REQUEST_BUILDERREPORTEXPORTDATA_TASK = 7;
    public static final int CREATE_EXPORTPREVIEW_TASK = 8;
    public static final int IMPORT_BUILDERSDIARY_TASK = 9;
    public static final int COPY_FILE_TASK = 10;
    public static final int SEND_BUILDERSDIARY_VIA_EMAIL_TASK = 11;
    private static final String TAG = "TaskFragment";
    /**
     * Hosting activity, set in onAttach and cleared in onDetach; the folder-listing callback reads
     * this field when it fires, while the other tasks receive the value current when they are
     * started.
     */
    private TaskCallbacks mCallbacks;
    /**
     * One reference per job kind; a start method replaces it only when the previous task is absent
     * or no longer running, and a cancel method sets it back to null.
     */
    private ListFolderTask dbRequestFilesTask;
    private DbUploadFileTask dbUploadFileTask;
    private DbDownloadFileTask dbDownloadFileTask;
    private ResetDatabaseTask resetDatabaseTask;
    private ExecuteDatabaseOperationTask executeDatabaseOperationTask;
    private ResetAutoCompleterTask resetAutoCompleterTask;
    private ExportBuilderReportsTask exportBuilderReportsTask;
    private CreateExportPreviewTask createExportPreviewTask;
    private ImportBuildersDiaryTask importBuildersDiaryTask;
    private CopyFileTask copyFileTask;
    private SendBuildersDiaryViaEmailTask sendBuildersDiaryViaEmailTask;

    public TaskFragment() {
    }

    /**
     * A null field counts as not running, so this is false until one of the checked tasks has been
     * started and is still in progress.
     */
    public boolean taskIsRunning() {
        return (dbRequestFilesTask != null && dbRequestFilesTask.isRunning()) ||
                (dbDownloadFileTask != null && dbDownloadFileTask.isRunning()) ||
                (dbUploadFileTask != null && dbUploadFileTask.isRunning()) ||
                (resetDatabaseTask != null && resetDatabaseTask.isRunning()) ||
                (executeDatabaseOperationTask != null && executeDatabaseOperationTask.isRunning()) ||
                (resetAutoCompleterTask != null && resetAutoCompleterTask.isRunning()) ||
                (createExportPreviewTask != null && createExportPreviewTask.isRunning()) ||
                (importBuildersDiaryTask != null && importBuildersDiaryTask.isRunning()) ||
                (copyFileTask != null && copyFileTask.isRunning()) ||
                (sendBuildersDiaryViaEmailTask != null && sendBuildersDiaryViaEmailTask.isRunning());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so every later use of mCallbacks can assume the activity
        // implements TaskCallbacks.
        if (!(activity instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        // Re-set on each attach so that, after a recreation, the folder-listing callback reaches
        // the activity that is attached now.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Keeps this instance, and with it the task fields, when the activity is recreated; the
        // new activity is bound again in onAttach instead of the tasks being restarted.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only when the fragment itself is finally
        // destroyed, not on each activity recreation.
        super.onDestroy();

        // Cancel all oending tasks (DB-Tasks and import bulilders-diary-task). Everything else should not interrupt.
        this.cancelDbRequestFilesTask();
        this.cancelDbUploadFileTask();
        this.cancelDbDownloadFileTask();
        this.cancelImportBuildersDiaryTask();
    }

    /**
     * Stops the folder listing, upload and import tasks; each cancel method does nothing when its
     * task is not running.
     */
    public void cancelAllTasks() {
        this.cancelDbRequestFilesTask();
        this.cancelDbUploadFileTask();
        this.cancelImportBuildersDiaryTask();
    }

    public void startSendBuildersDiaryViaEmailTask(String contacts) {
        // A call while a send task is still running is ignored, not queued; every start method
        // below follows the same rule for its own field.
        if (sendBuildersDiaryViaEmailTask == null || !sendBuildersDiaryViaEmailTask.isRunning()) {
            sendBuildersDiaryViaEmailTask = new SendBuildersDiaryViaEmailTask(mCallbacks, SEND_BUILDERSDIARY_VIA_EMAIL_TASK, getActivity(), contacts);
            sendBuildersDiaryViaEmailTask.execute();
        }
    }

    public void cancelSendBuildersDiaryViaEmailTask() {
        // Cancel running task(s).
        if (sendBuildersDiaryViaEmailTask != null && sendBuildersDiaryViaEmailTask.isRunning()) {
            // Clearing the field after cancel lets the next start call create a fresh task instead
            // of finding the cancelled one.
            sendBuildersDiaryViaEmailTask.cancel(false);
            sendBuildersDiaryViaEmailTask = null;
        }
    }

    public void startCopyFileTask(String from, String to) {
        if (copyFileTask == null || !copyFileTask.isRunning()) {
            copyFileTask = new CopyFileTask(mCallbacks, COPY_FILE_TASK, getActivity(), from, to);
            copyFileTask.execute();
        }
    }

    /**
     * Variant with an explicit file name and context; it shares the copyFileTask field, so a
     * running copy from either overload blocks both.
     */
    public void startCopyFileTask(String from, String to, String filename, Context context) {
        if (copyFileTask == null || !copyFileTask.isRunning()) {
            copyFileTask = new CopyFileTask(mCallbacks, COPY_FILE_TASK, context, from, to, filename);
            copyFileTask.execute();
        }
    }

    public void cancelCopyFileTask() {
        // Cancel running task(s).
        if (copyFileTask != null && copyFileTask.isRunning()) {
            copyFileTask.cancel(false);
            copyFileTask = null;
        }
    }

    public void startImportBuildersDiaryTask(File file) {
        if (importBuildersDiaryTask == null || !importBuildersDiaryTask.isRunning()) {
            importBuildersDiaryTask = new ImportBuildersDiaryTask(mCallbacks, IMPORT_BUILDERSDIARY_TASK, getActivity(), file);
            importBuildersDiaryTask.execute();
        }
    }

    public void cancelImportBuildersDiaryTask() {
        // Cancel running task(s).
        if (importBuildersDiaryTask != null && importBuildersDiaryTask.isRunning()) {
            importBuildersDiaryTask.cancel(false);
            importBuildersDiaryTask = null;
        }
    }

    public void startExecuteDatabaseOperationTask(String databaseManagerFunction, Object[] parameters, Class<?>[] parameterTypes) {
        if (executeDatabaseOperationTask == null || !executeDatabaseOperationTask.isRunning()) {
            executeDatabaseOperationTask = new ExecuteDatabaseOperationTask(mCallbacks, EXECUTE_DATABASE_OPERATION_TASK, getActivity(), databaseManagerFunction, parameters, parameterTypes);
            executeDatabaseOperationTask.execute();
        }
    }

    public void startResetDatabaseTask() {
        if (resetDatabaseTask == null || !resetDatabaseTask.isRunning()) {
            resetDatabaseTask = new ResetDatabaseTask(mCallbacks, RESET_DATABASE_TASK, getActivity());
            resetDatabaseTask.execute();
        }
    }

    public void startResetAutoCompleterTask() {
        if (resetAutoCompleterTask == null || !resetAutoCompleterTask.isRunning()) {
            resetAutoCompleterTask = new ResetAutoCompleterTask(mCallbacks, RESET_AUTOCOMPLETER_TASK, getActivity());
            resetAutoCompleterTask.execute();
        }
    }

    /**
     * Lists files through the Dropbox v2 client from DropboxClientFactory; success is delivered as
     * DB_REQUEST_FILES_TASK with an ArrayList of BuildersDiaryFile, failure as onCancelled.
     */
    public void startDbRequestFilesTask(final DropboxAPI<?> dropboxApi, String path) {
        if (dbRequestFilesTask == null || !dbRequestFilesTask.isRunning()) {

            // Init dropbox if not done yet
            try {
                // Used only as a probe: if getting the client throws, Dropbox is initialised and
                // the client is fetched again when the task is built below.
                DropboxClientFactory.getClient();
            } catch (Exception e) {
                DropboxV2Helper.getInstance().initDropbox(getActivity(), false);
            }

            dbRequestFilesTask = new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
                @Override
                public void onDataLoaded(ListFolderResult result) {
                    // Filled on the listing callback's thread and read afterwards inside the UI
                    // runnable, which needs it final.
                    final ArrayList<BuildersDiaryFile> list = new ArrayList<>();

                    // Add all files from tha backupfolder to the results (using the custom model class)
                    for (Metadata entry : result.getEntries()) {
                        // Only file entries are listed; folders are skipped.
                        if (!(entry instanceof FileMetadata)) {
                            continue;
                        }
                        FileMetadata fileMetadata = (FileMetadata) entry;
                        // The Dropbox file name is passed as both name arguments, together with
                        // the server-side modification time and the raw metadata.
                        BuildersDiaryFile bbFile = new BuildersDiaryFile(fileMetadata.getName(), fileMetadata.getName(), fileMetadata.getServerModified(), fileMetadata);

                        // Check if there is a Masterdata-File, that has been exported from this device
                        if (StringHelper.getFileExtension(bbFile.getFileName()).equals("mdd")) {
                            bbFile.setMasterdataFile(true);
                            // Maps the master-data file to the diary file it belongs to, e.g.
                            // site.mdd becomes site.bb2, which is then compared case-insensitively
                            // with the diary name held in AppContext.
                            String bbFileMdd = bbFile.getFileName().replace(".mdd", ".bb2");

                            // Download Masterdata-File for import
                            if (bbFileMdd.equalsIgnoreCase(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
                                // The download runs on its own with empty callbacks: the listing
                                // result is sent without waiting for it, and its success or
                                // failure is not reported.
                                DownloadFileTask downloadFileTask = new DownloadFileTask(getActivity(), DropboxV2Helper.getInstance().getDbClient(), true, new DownloadFileTask.Callback() {
                                    @Override
                                    public void onDownloadComplete(File result) {
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                                downloadFileTask.execute(fileMetadata);
                            }
                        }
                        // Master-data files stay in the list as well, marked through
                        // setMasterdataFile.
                        list.add(bbFile);
                    }
                    // Pass results to the main thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sucessfully readed. "onPostExecute"
                            mCallbacks.onPostExecute(DB_REQUEST_FILES_TASK, list);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // The exception is only logged; the activity learns of the failure as a plain
                    // cancellation without the cause.
                    Log.e(TAG, "Failed to list folder.", e);

                    // Pass results to the main thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelled
                            mCallbacks.onCancelled();
                        }
                    });
                }
            });
            // An empty path is the root folder in the Dropbox v2 API.
            dbRequestFilesTask.execute("");
        }
    }

    public void cancelDbRequestFilesTask() {
        // Cancel running task(s).
        if (dbRequestFilesTask != null && dbRequestFilesTask.isRunning()) {
            dbRequestFilesTask.cancel(false);
            dbRequestFilesTask = null;
        }
    }

    public void startDbUploadFileTask(DropboxAPI<?> dropboxApi, File file) {
        if (dbUploadFileTask == null || !dbUploadFileTask.isRunning()) {
            // The upload target folder is fixed to "/".
            dbUploadFileTask = new DbUploadFileTask(dropboxApi, mCallbacks, DB_UPLOAD_FILE_TASK, getActivity(), file, "/");
            dbUploadFileTask.execute();
        }
    }

    public void cancelDbUploadFileTask() {
        // Cancel running task(s).
        if (dbUploadFileTask != null && dbUploadFileTask.isRunning()) {
            dbUploadFileTask.cancel(false);
            dbUploadFileTask = null;
        }
    }

    public void startDbDownloadFileTask(DropboxAPI<?> dropboxApi, String remoteFile, boolean useFilePicker) {
        if (dbDownloadFileTask == null || !dbDownloadFileTask.isRunning()) {
            dbDownloadFileTask = new DbDownloadFileTask(dropboxApi, mCallbacks, DB_DOWNLOAD_FILE_TASK, getActivity(), remoteFile, useFilePicker);
            dbDownloadFileTask.execute();
        }
    }

    public void startExportBuilderReportsTask(ArrayList<Integer> selectedPosition) {
        if (exportBuilderReportsTask == null || !exportBuilderReportsTask.isRunning()) {
            exportBuilderReportsTask = new ExportBuilderReportsTask(mCallbacks, REQUEST_BUILDERREPORTEXPORTDATA_TASK, getActivity(), selectedPosition);
            exportBuilderReportsTask.execute();
        }
    }

    public void startCreateExportPreviewTask(ArrayList<Integer> selectedPositions) {
        if (createExportPreviewTask == null || !createExportPreviewTask.isRunning()) {
            createExportPreviewTask = new CreateExportPreviewTask(mCallbacks, CREATE_EXPORTPREVIEW_TASK, getActivity(), selectedPositions);
            createExportPreviewTask.execute();
        }
    }

    public void cancelDbDownloadFileTask() {
        // Cancel running task(s).
        if (dbDownloadFileTask != null && dbDownloadFileTask.isRunning()) {
            // Only this cancel passes true; every other cancel method in this class passes false.
            dbDownloadFileTask.cancel(true);
            dbDownloadFileTask = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This fragment keeps the same instance across activity destroy / recreate.
        // Therefore we have to deactivate the callback to prevent memory leakage
        mCallbacks = null;
    }

    /**
     * Implemented by the hosting activity; onPostExecute gets one of the task id constants and a
     * result whose type depends on the task, e.g. an ArrayList of BuildersDiaryFile for
     * DB_REQUEST_FILES_TASK.
     */
    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(int percent);

        void onCancelled();

        void onPostExecute(int id, Object result);
    }
}
