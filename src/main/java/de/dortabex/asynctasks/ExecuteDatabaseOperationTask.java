/*
 * Runs one SqlManager method, picked by name and parameter types, on a background thread through
 * reflection and passes its return value with the caller's taskId to
 * TaskFragment.TaskCallbacks.onPostExecute. A screen-dim wake lock is held while the task runs,
 * and isRunning is true from the start of doInBackground until onPostExecute.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import de.dortabex.persistence.SqlManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExecuteDatabaseOperationTask extends AsyncTask<Void, Void, Object>  {
    private final String TAG = this.getClass().getSimpleName();

    private TaskFragment.TaskCallbacks callbacks;
    private String methodName;
    private Object[] methodParams;
    private Class<?>[] paramClasses;
    private int taskId;
    private PowerManager.WakeLock wakeLock;
    private boolean isRunning;

    /**
     * paramClasses must match the declared parameter types exactly, for example int.class rather
     * than Integer.class, because getMethod does no conversion when looking up the method.
     */
    public ExecuteDatabaseOperationTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, String methodName, Object[] methodParams,
                                        Class<?>[] paramClasses) {
        this.callbacks = callbacks;
        this.taskId = taskId;
        this.methodName = methodName;
        this.methodParams = methodParams;
        this.paramClasses = paramClasses;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,  TAG);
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
    protected Object doInBackground(Void... params) {
        Object returnObject = null;

        isRunning = true;
        try {
            // getInstance is static, so it is invoked with a null receiver to obtain the
            // SqlManager instance.
            Method getInstance = SqlManager.class.getMethod("getInstance");
            Object dao =  getInstance.invoke(null);
            // getMethod finds only public methods, searched on the runtime class of the instance.
            Method m = dao.getClass().getMethod(methodName, paramClasses);
            // Reflection failures are only printed and returnObject stays null, so a failed lookup
            // or call reaches onPostExecute the same way as a method that returned null.
            returnObject = m.invoke(dao, methodParams);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        } catch (NoSuchMethodException e4) {
            e4.printStackTrace();
        }

        return returnObject;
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
    protected void onPostExecute(Object result) {
        isRunning = false;
        wakeLock.release();
        callbacks.onPostExecute(taskId, result);
    }
}
