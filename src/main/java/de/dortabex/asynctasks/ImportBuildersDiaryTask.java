package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.dortabex.AppContext;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.persistence.SqlManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a chosen diary file into the diaries directory in the background and then makes that file
 * the current diary. A dim-screen wake lock is held from onPreExecute until onPostExecute or
 * onCancelled.
 */
public class ImportBuildersDiaryTask extends AsyncTask<Void, Void, Boolean> {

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
	
	private File data;

	public ImportBuildersDiaryTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, File data) {
		super();
		this.callbacks = callbacks;
		this.taskId = taskId;
		this.context = context;
		this.data = data;
		
		// A null context leaves wakeLock null, and every later use of the wake lock checks for
		// that.
		if (context != null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		}
		isRunning = false;
		
		
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	@Override
	protected void onPreExecute() {
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		if (callbacks != null) {
			callbacks.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		isRunning = true;
		if (data != null) {
			return importData(data);
		}
		else {
			return false;
		}
	}

	@Override
	protected void onCancelled() {
		isRunning = false;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (callbacks != null) {
			callbacks.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		isRunning = false;
		if (wakeLock != null) {
			wakeLock.release();
	      }

		if (callbacks != null) {
			callbacks.onPostExecute(taskId, success);
		}
		
		// This runs after the callbacks have been told the result. Only a successful import
		// switches the names.
		if (Boolean.TRUE.equals(success)) {
			try {
				AppContext.getInstance().setCurrentBuildersDiaryFileName(data.getName());
				SqlManager.getInstance().setDatabaseName(data.getName());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies a backup file from anywhere on the device to the diary directory.
	 * 
	 * @param source	The file to be copied
	 * @return	True if successful, false otherwise
	 */
	private boolean importData(File source) {
		File file = source;
		String targetFilename = "";
		String sourceFilename = "";
		boolean success = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		Log.i(TAG, "File is null: " + (file == null));

		// Returns false for a missing source without creating or touching the target.
		if (file == null || !file.exists()) { return success; }

		/*
		 * get source uri path
		 */
		sourceFilename = file.getAbsolutePath();


		Log.i(TAG, "sourceFilename: " + sourceFilename);


		/*
		 * Determine target filename on SD card
		 */
		targetFilename = file.getName();

		// The target keeps the source's file name, so importing a file whose name matches an
		// existing diary replaces that diary.
		final String destFilename = DeviceHelper.getDiariesDirectoryPath()
				+ File.separatorChar + targetFilename;
		Log.i(TAG, "destFilename: " + destFilename);

		/*
		 * Now copy to destination
		 */
		try {
			// A source that already is the target needs no copy.
			if (new File(destFilename).getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
			bis = new BufferedInputStream(new FileInputStream(sourceFilename));
			// Passing false overwrites an existing file with that name instead of appending to it.
			bos = new BufferedOutputStream(new FileOutputStream(destFilename, false));
			// Copies in 1 KB chunks. read returns -1 at end of file and may fill only part of the
			// buffer, so only len bytes are written.
			byte[] buf = new byte[1024];
			int len = bis.read(buf);
			while (len != -1) {
				bos.write(buf, 0, len);
				len = bis.read(buf);
			}

			// Reached only when every read and write succeeded. An IOException jumps to the catch
			// and leaves success false.
			File checkNewFile = new File(destFilename);
			if (checkNewFile.exists()) {
				success = true;
			}
		} catch (IOException e) {
			L.e(e);
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				success = false;
				L.e(e);
			}
		}
		return success;
	}
}
