/*
 * Resets the shared AutoCompleter on a background thread while a dim-screen wake lock keeps the
 * screen on, and passes the boolean result to the task callbacks under this task's id.
 * onPreExecute acquires the lock and onPostExecute or onCancelled releases it, while isRunning is
 * set when doInBackground starts and cleared in onPostExecute.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.dortabex.persistence.AutoCompleter;

public class ResetAutoCompleterTask extends AsyncTask<Void, Void, Boolean> {

	private final String TAG = this.getClass().getSimpleName();
	
	private TaskFragment.TaskCallbacks callbacks;
	private PowerManager.WakeLock wakeLock;
	/**
	 * The ID of this task within this activity. Is returned in onPostExecute(), so the parent
	 * class knows which task has finished.
	 */
	private int taskId;
	private boolean isRunning;

	public ResetAutoCompleterTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context) {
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
		return AutoCompleter.getInstance().reset();
	}

	@Override
	protected void onCancelled() {
		// The lock is released only if it is held, because releasing a reference-counted wake lock
		// that is not held throws a RuntimeException.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (callbacks != null) {
			callbacks.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		isRunning = false;
        wakeLock.release();

		callbacks.onPostExecute(taskId, success);
	}
}
