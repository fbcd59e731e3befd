package de.dortabex.logging;

import android.util.Log;

/**
 * Class for logging
 * 
 */
public class L {

	/**
	 * Loging with the VERBOSE level
	 * 
	 * @param throwable
	 */
	public static void v(Throwable throwable) {
		// Passes a null message, so the entry holds only the "method(): " prefix and the
		// throwable.
		log(Log.VERBOSE, throwable, null);
	}

	/**
	 * Loging with the VERBOSE level
	 * 
	 * @param log
	 * @param logs
	 */
	public static void v(Object log,Object ... logs) {
		// The first argument is used as a format pattern only when further arguments follow.
		log(Log.VERBOSE, null, log,logs);
	}

	/**
	 * Loging with the VERBOSE level
	 * 
	 * @param throwable
	 * @param log
	 */
	public static void v(Throwable throwable, Object log,Object ... logs) {
		log(Log.VERBOSE, throwable, log,logs);
	}

	/**
	 * Loging with the DEBUG level
	 * 
	 * @param throwable
	 */
	public static void d(Throwable throwable) {
		log(Log.DEBUG, throwable, null);
	}

	/**
	 * Loging with the DEBUG level
	 * 
	 * @param log
	 * @param logs
	 */
	public static void d(Object log,Object ... logs) {
		log(Log.DEBUG, null, log,logs);
	}

	/**
	 * Loging with the DEBUG level
	 * 
	 * @param throwable
	 * @param log
	 */
	public static void d(Throwable throwable, Object log,Object ... logs) {
		log(Log.DEBUG, throwable, log,logs);
	}

	/**
	 * Loging with the INFO level
	 * 
	 * @param throwable
	 */
	public static void i(Throwable throwable) {
		log(Log.INFO, throwable, null);
	}

	/**
	 * Loging with the INFO level
	 * 
	 * @param log
	 * @param logs
	 */
	public static void i(Object log,Object ... logs) {
		log(Log.INFO, null, log,logs);
	}

	/**
	 * Loging with the INFO level
	 * 
	 * @param throwable
	 * @param log
	 */
	public static void i(Throwable throwable, Object log,Object ... logs) {
		log(Log.INFO, throwable, log,logs);
	}

	/**
	 * Loging with the WARN level
	 * 
	 * @param throwable
	 */
	public static void w(Throwable throwable) {
		log(Log.WARN, throwable, null);
	}

	/**
	 * Loging with the WARN level
	 * 
	 * @param log
	 * @param logs
	 */
	public static void w(Object log,Object ... logs) {
		log(Log.WARN, null, log,logs);
	}

	/**
	 * Loging with the WARN level
	 * 
	 * @param throwable
	 * @param log
	 */
	public static void w(Throwable throwable, Object log,Object ... logs) {
		log(Log.WARN, throwable, log,logs);
	}

	/**
	 * Loging with the ERROR level
	 * 
	 * @param throwable
	 */
	public static void e(Throwable throwable) {
		log(Log.ERROR, throwable, null);
	}

	/**
	 * Loging with the ERROR level
	 * 
	 * @param log
	 * @param logs
	 */
	public static void e(Object log,Object ... logs) {
		log(Log.ERROR, null, log,logs);
	}

	/**
	 * Loging with the ERROR level
	 * 
	 * @param throwable
	 * @param log
	 */
	public static void e(Throwable throwable, Object log,Object ... logs) {
		log(Log.ERROR, throwable, log,logs);
	}

	/**
	 * Loging some information.
	 * 
	 * @param logLevel
	 * @param throwable
	 * @param log
	 */
	private static void log(int logLevel, Throwable throwable, Object log,Object ... logs) {
		// Only error level messages are written out
		// Finding the traceElement and className
		if (android.util.Log.ERROR == logLevel) {
			// Index 4 is the frame of the code that called the public v, d, i, w or e method. This
			// holds only while log is reached through exactly one public wrapper; an added layer
			// in between would report the wrapper's class and line instead.
			StackTraceElement traceElement = Thread.currentThread()
					.getStackTrace()[4];
			String className = traceElement.getClassName();
			// Keeps only the simple class name. For example, "de.dortabex.ui.MainActivity"
			// becomes "MainActivity". A name without a dot stays whole, because lastIndexOf
			// returns -1 and +1 gives 0.
			className = className.substring(className.lastIndexOf(".") + 1);
			int lineNumber = traceElement.getLineNumber();


			String method = traceElement.getMethodName();
			// The tag has the form "MainActivity:42", so each entry points at its calling line.
			String tag = className + ":" + lineNumber;
			StringBuilder sb = new StringBuilder();
			sb.append(method).append("(): ");
			if(log!=null) {
				// When extra arguments are passed, log must be a String format pattern, or the
				// cast throws. Without extra arguments, any object is appended through its string
				// form.
				if(logs != null && logs.length > 0) {
					sb.append(String.format((String)log, logs));
				} else {
					sb.append(log);
				}
			}
			switch (logLevel) {
			case Log.VERBOSE :
				if (throwable != null) {
					android.util.Log.v(tag, sb.toString(),
							throwable);
				} else {
					android.util.Log.v(tag, sb.toString());
				}
				break;
			case Log.DEBUG :
				if (throwable != null) {
					android.util.Log.d(tag,  sb.toString(),
							throwable);
				} else {
					android.util.Log.d(tag,  sb.toString());
				}
				break;
			case Log.INFO :
				if (throwable != null) {
					android.util.Log.i(tag, sb.toString(),
							throwable);
				} else {
					android.util.Log.i(tag, sb.toString());
				}
				break;
			case Log.WARN :
				if (throwable != null) {
					android.util.Log.w(tag, sb.toString(),
							throwable);
				} else {
					android.util.Log.w(tag, sb.toString());
				}
				break;
			case Log.ERROR :
				if (throwable != null) {
					android.util.Log.e(tag, sb.toString(),
							throwable);
				} else {
					android.util.Log.e(tag, sb.toString());
				}
				break;
			}
		}
	}
}
