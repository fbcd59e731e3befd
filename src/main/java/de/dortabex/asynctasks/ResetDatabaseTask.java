package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.dortabex.AppContext;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.persistence.SqlManager;

import java.io.File;

/**
 * Resets the current database by deleting the current diary file and creating a new one with the 
 * previous name.
 */
public class ResetDatabaseTask extends AsyncTask<Void, Void, Boolean> {

	private final String TAG = this.getClass().getSimpleName();

	private TaskFragment.TaskCallbacks callbacks;
	private PowerManager.WakeLock wakeLock;
	/**
	 * The ID of this task within this activity. Is returned in onPostExecute(), so the parent
	 * class knows which task has finished.
	 */
	private int taskId;
	private boolean isRunning;

	public ResetDatabaseTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context) {
		super();
		this.callbacks = callbacks;
		this.taskId = taskId;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		isRunning = false;


	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	protected void onPreExecute() {
		wakeLock.acquire();

		if (callbacks != null) {
			callbacks.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		isRunning = true;
		boolean success = true;

		// The name and title are read before the file is deleted, because the new diary is created
		// from them.
		String fileName = AppContext.getInstance().getCurrentBuildersDiaryFileName();

		String bdTitle = SqlManager.getInstance().getBuildersDiaryTitle();

		// delete the current file
		File currentBd = new File(DeviceHelper.getDiariesDirectoryPath(), AppContext.getInstance().getCurrentBuildersDiaryFileName());
		// If deletion fails, no new diary is created and the current file name stays set.
		if (!currentBd.delete()) {
			L.e("Could not delete file " + AppContext.getInstance().getCurrentBuildersDiaryFileName());
			success = false;
		}
		else {
			// create a new builders diary with the same name
			if (!DeviceHelper.createBuildersDiary(fileName, bdTitle, null)) {
				// The old file is already gone and no replacement exists, so the current file name
				// is cleared rather than left pointing at nothing.
				AppContext.getInstance().setCurrentBuildersDiaryFileName("");
				success = false;
			}
		}

		return success;

	}

	@Override
	protected void onCancelled() {
		wakeLock.release();
		if (callbacks != null) {
			callbacks.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		isRunning = false;
		// Releases the wake lock acquired in onPreExecute. This is reached only when the task was
		// not cancelled.
		wakeLock.release();

		callbacks.onPostExecute(taskId, success);
	}
}
