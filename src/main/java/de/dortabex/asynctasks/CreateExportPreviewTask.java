package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.dortabex.models.HtmlExporter;

import java.util.ArrayList;

/**
 * 
 * Erzeugt einen Exportvorschau asynchron
 * 
 */
public class CreateExportPreviewTask extends AsyncTask<Void, Void, String> {

	private final String TAG = this.getClass().getSimpleName();

	private TaskFragment.TaskCallbacks callbacks;
	private int taskId;
	private PowerManager.WakeLock wakeLock;

	private boolean isRunning;

	private Context context;
	private ArrayList<Integer> builderReportEntryIds;

	/**
	 * Erstellt einen neuen {@link CreateExportPreviewTask}
	 * 
	 * @param callbacks
	 * @param context
	 * @param taskId
	 * @param builderReportEntryIds
	 */
	public CreateExportPreviewTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context,
			ArrayList<Integer> builderReportEntryIds) {
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.context = context;
		this.builderReportEntryIds = builderReportEntryIds;
		// The dim-screen wake lock keeps the screen on while the HTML is generated. It is acquired
		// in onPreExecute and released in onPostExecute or onCancelled.
		this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	protected void onPreExecute() {
		wakeLock.acquire();

		if (callbacks != null)
			callbacks.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... voids) {
		isRunning = true;
		HtmlExporter exporter = new HtmlExporter(context, builderReportEntryIds);
		// The generated HTML is returned unchanged and handed to the callbacks together with
		// taskId.
		return exporter.getHtml(false);
	}

	@Override
	protected void onCancelled() {
		if (wakeLock.isHeld())
			wakeLock.release();
		if (callbacks != null)
			callbacks.onCancelled();
	}

	@Override
	protected void onPostExecute(String html) {
		isRunning = false;
		wakeLock.release();
		// callbacks is not checked for null here, so this task needs non-null callbacks.
		callbacks.onPostExecute(taskId, html);
	}

}
