/*
 * Prepares a copy of a diary for sending by clearing a temporary directory under external storage
 * on a background thread, recreating it, and copying the named diary from the diaries directory
 * into it. The copy's path goes to the callbacks with this task's id in onPostExecute. The result
 * is null when the diary is missing, the directory cannot be made or the copy fails. A dim-screen
 * wake lock is held from onPreExecute until onPostExecute or onCancelled.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.dortabex.activities.BaseActivity;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;

import java.io.File;

public class SendBuildersDiaryViaEmailTask extends AsyncTask<Void, Void, String> {

	private final String TAG = this.getClass().getSimpleName();
	
	private TaskFragment.TaskCallbacks callbacks;
	private PowerManager.WakeLock wakeLock;
	private Context context;
	/**
	 * The ID of this task within this activity. Is returned in onPostExecute(), so the parent
	 * class knows which task has finished.
	 */
	private int taskId;
	private boolean isRunning;
	private String fileName;

	public SendBuildersDiaryViaEmailTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context,
			String fileName) {
		super();
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.fileName = fileName;
		this.context = context;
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
	protected String doInBackground(Void... params) {

		isRunning = true;

		// delete the temporary directory and its contents
		String tempDirPath = BaseActivity.getExternalStorage() + File.separator
				+ "bauskripttemp" + File.separator;
		File tempDir = new File(tempDirPath);
		// Children are deleted one level deep and their results are not checked; if the directory
		// itself cannot then be removed this is only logged, and the copy still goes into the
		// existing directory.
		if (tempDir.exists() || tempDir.isDirectory()) {
			String[] children = tempDir.list();
			for (int i = 0; i < children.length; i++) {
				new File(tempDir, children[i]).delete();
			}
			if (!tempDir.delete()) {
				L.e("Could not delete temp dir " + tempDirPath);
			}
		}

		// copy the diary to the temp dir
		File currentBd = new File(DeviceHelper.getDiariesDirectoryPath(),
				fileName);

		if (!currentBd.exists()) return null;
		
		if (!tempDir.exists()) {
			if (!tempDir.mkdir()) {
				L.e("Could not create temp dir bauskripttemp/");
				return null;
			}
		}
		
		// tempDirPath already ends with a separator, so a fileName of diary.db gives
		// <storage>/bauskripttemp/diary.db.
		String tempBd = tempDirPath + fileName;

		if (!DeviceHelper.copyFile(currentBd.getAbsolutePath(), tempBd, context)) {
			tempBd = null;
		}
		
		return tempBd;
	}

	@Override
	protected void onCancelled() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (callbacks != null) {
			callbacks.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(String tempBd) {
		isRunning = false;
        wakeLock.release();

		callbacks.onPostExecute(taskId, tempBd);
	}
}
