/*
 * Copies one file on a worker thread, holding a dim-screen wake lock between onPreExecute and
 * onPostExecute or onCancelled, and forwards each phase to the task callbacks. Copies into the
 * diaries directory also change which diary the app treats as current. For ".mdd" files, the diary
 * name is read from inside the copied file, and then the diary's availability and sync mode decide
 * what happens next. The fileName field is set in doInBackground and read in onPostExecute, which
 * restarts MainActivity and switches the current diary and database name to fileName + ".bb2".
 */
package de.dortabex.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.devspark.appmsg.AppMsg;
import com.devspark.appmsg.R;

import de.dortabex.AppContext;
import de.dortabex.activities.MainActivity;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.io.File;

/**
 * 
 * Kopiert eine Datei asynchron
 * 
 */
public class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Also serves as the tag of the wake lock.
	 */
	private final String TAG = this.getClass().getSimpleName();

	private TaskFragment.TaskCallbacks callbacks;
	private int taskId;
	private PowerManager.WakeLock wakeLock;

	/**
	 * The first constructor leaves fileName null, and the second sets it from its argument.
	 * doInBackground overwrites it when an ".mdd" file is copied into the diaries directory.
	 */
	private String sourceFilePath, destinationFilePath, fileName = null;
	/**
	 * Becomes true when doInBackground starts and false again in onCancelled or onPostExecute, so
	 * callers can poll isRunning().
	 */
	private boolean isRunning;

	private Context context;

	/**
	 * Erstellt einen neuen {@link CopyFileTask}
	 * 
	 * @param callbacks
	 * @param context
	 * @param taskId
	 * @param sourceFilePath
	 * @param destinationFilePath
	 */
	public CopyFileTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, String sourceFilePath,
			String destinationFilePath) {
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.sourceFilePath = sourceFilePath;
		this.destinationFilePath = destinationFilePath;
		this.context = context;
		// The dim-screen wake lock keeps the screen on during the copy. It is acquired in
		// onPreExecute and released in onPostExecute or onCancelled.
		this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		isRunning = false;
	}

	/**
	 * @param fileName
	 *            Dateiname der zu kopierenden Datei
	 */
	public CopyFileTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, String sourceFilePath,
			String destinationFilePath, String fileName) {
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.sourceFilePath = sourceFilePath;
		this.destinationFilePath = destinationFilePath;
		this.context = context;
		try {
			// Here an error while creating the wake lock is ignored and wakeLock stays null. This
			// is why onPreExecute, onPostExecute and onCancelled check it.
			wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		} catch (Exception e) {
		}
		isRunning = false;
		this.fileName = fileName;
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	protected void onPreExecute() {
		if (wakeLock != null)
			wakeLock.acquire();

		if (callbacks != null)
			callbacks.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		isRunning = true;

		// Existiert die Quelldatei?
		if (!(new File(sourceFilePath)).exists()) {
			// A missing source returns false without copying anything, and onPostExecute then runs
			// with false.
			return false;
		}

		// Datei kopieren
		boolean success = DeviceHelper.copyFile(sourceFilePath, destinationFilePath, context);
		if (success) {
			// Only copies into the diaries directory change the current diary; for any other
			// destination the result of the copy is returned unchanged.
			if (destinationFilePath.contains(DeviceHelper.getDiariesDirectoryPath())) {
				File file = new File(destinationFilePath);

				AppContext.getInstance().getCurrentBuildersDiaryFileName();
				if (!destinationFilePath.contains(".mdd"))
					AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getName());
				else {
					// The diary name is read from the contents of the copied file, not from its
					// path.
					String newFileName = Helper.getCurrentFileNameFromMdd(file);
					// Both extensions are stripped, so "site.bb2" becomes "site"; onPostExecute
					// appends ".bb2" again.
					fileName = newFileName.replace(".bb2", "").replace(".mdd", "");

					// Prüfen, ob das Tagebuch vorhanden ist
					if (DeviceHelper.isDiaryAvailable(newFileName)) {
						if (newFileName == null
								|| SyncModusController.getInstance(context).getSyncModi(newFileName) == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
							// In import/export sync mode the diary only becomes current. In any
							// other mode the master data are updated from the copied file, and
							// success takes the result of that update.
							AppContext.getInstance().setCurrentBuildersDiaryFileName(newFileName);
						} else {
							success = DeviceHelper.updateMasterData((Activity) context, file.getName(), newFileName);
						}
					} else {
						// The app falls back to the active database. The error message is posted
						// to the UI thread because doInBackground runs off it.
						success = false;
						fileName = SqlManager.getInstance().getDatabaseName().replace(".bb2", "");
						AppContext.getInstance().setCurrentBuildersDiaryFileName(
								SqlManager.getInstance().getDatabaseName());
						try {
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The message stays visible for 8000 ms.
									AppMsg.Style infoStyle = new AppMsg.Style(8000, R.color.alert);
									AppMsg.makeText((Activity) context,
											context.getString(de.dortabex.R.string.msg_copytoapp_failed_mdd), infoStyle).show();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return success;
	}

	@Override
	protected void onCancelled() {
		isRunning = false;
		// A wake lock that is not held is not released.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (callbacks != null)
			callbacks.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		isRunning = false;
		if (wakeLock != null)
			wakeLock.release();
		// Only successful ".mdd" copies with a known diary name restart the main screen.
		if (destinationFilePath.contains(".mdd") && success && fileName != null) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((Activity) context).finish();
					Intent intent = new Intent(context, MainActivity.class);
					// CLEAR_TOP removes any activities above an existing MainActivity.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					if (SyncModusController.getInstance(context).getSyncModi(fileName + ".bb2") == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
						try {
							AppMsg.Style infoStyle = new AppMsg.Style(8000, R.color.alert);
							AppMsg.makeText((Activity) context,
									context.getString(de.dortabex.R.string.msg_sync_wrong_export_mode), infoStyle).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (SyncModusController.getInstance(context).isCompanyValuesChanged())
							SyncModusController.getInstance(context).setCompanyDataOverwritten(true);
						// Stored as 1 so that MainActivity can show the sync message later.
						SharedPreference.getInstance().savePreference("hasToShowSyncMddMessage", 1);
					}
				}
			});

		}
		if (callbacks != null) {
			// The success message appears only when callbacks are set.
			if (success && destinationFilePath.contains(DeviceHelper.getDiariesDirectoryPath())) {
				AppMsg.Style infoStyle = new AppMsg.Style(8000, R.color.info);
				AppMsg.makeText((Activity) context, context.getString(de.dortabex.R.string.msg_copytoapp_successful), infoStyle)
						.show();

			}

			// The taskId lets the receiver tell the result of this task apart from others.
			callbacks.onPostExecute(taskId, success);
		}
		try {
			// This runs after the callbacks, so they still see the previous database name.
			if (fileName != null) {
				AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName + ".bb2");
				SqlManager.getInstance().setDatabaseName(fileName + ".bb2");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
