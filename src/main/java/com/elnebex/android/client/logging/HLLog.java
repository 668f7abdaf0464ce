package com.elnebex.android.client.logging;

import com.elnebex.android.client.MyApplicationAbstract;

import java.lang.reflect.Method;

/**
 * Simple wrapper around Android Log class to extend its functionnality.
 * <p>
 * Features:
 * <ul type="circle">
 * <li>It allow to give <b>custom tag name</b>. (or)</li>
 * <li>It <b>automatically prepends</b> <i>classname</i>, <i>methodname</i> and <i>line number</i> in message log.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * All methods of the class are similar to <b>android.util.Log</b> except that <b>@tag</b> is now optional.
 * </p>
 */
public abstract class HLLog {

	/**
	 * Default Tag for log.
	 */
	public static final String DEFAULT_TAG		= "JOTTA";

	/**
	 * Depth of stack for custom logs inside this class
	 */
	static final int depth = 5;

	/**
	 * Enables or disables logging, depending on the developer mode of the application.
	 */
	private static final boolean ENABLED 		= MyApplicationAbstract.DEVELOPER_MODE;

	/**
	 * Gates only the ex overloads, separately from ENABLED, so exception logging can be on while
	 * other logging is off.
	 */
	private static final boolean EXCEPTION_ENABLED 		= MyApplicationAbstract.EXCEPTION_LOG_MODE;

	/**
	 * This uses the <b>android.util.Log</b> method Log.i and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message. 
	 * 
	 * @param message message to display in log.
	 */
	public static void i(String message) {
		if(ENABLED) callLogger("i", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.i and displays log with tag as <code>tag</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 * @param tag tag for easy identification of log.
	 */
	public static void i(String message, String tag) {
		if(ENABLED) callLogger("i", tag, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.d and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message. 
	 * 
	 * @param message message to display in log.
	 */
	public static void d(String message) {
		if(ENABLED) callLogger("d", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.d and displays log with tag as <code>tag</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 * @param tag tag for easy identification of log.
	 */
	public static void d(String message, String tag) {
		if(ENABLED) callLogger("d", tag, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.w and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 */
	public static void e(String message) {
		if(ENABLED) callLogger("w", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.v and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 */
	public static void ee(String message) {
		if(ENABLED) callLogger("v", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
	 *
	 * @param message message to display in log.
	 */
	public static void eee(String message) {
		if(ENABLED) callLogger("e", DEFAULT_TAG, message);
	}

    /**
     * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
     *
     * @param exception exception whose message is displayed in log.
     */
    public static void e(Exception exception) {
        // exception must not be null, because getMessage is read before the call.
        if(ENABLED) callLogger("e", DEFAULT_TAG, exception.getMessage(), exception);
    }

    /**
     * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
     *
     * @param error message to display in log.
     * @param th throwable to display in log.
     */
    public static void e(String error, Throwable th) {
        if(ENABLED) callLogger("e", DEFAULT_TAG, error, th);
    }

    /**
     * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
     *
     * @param error message to display in log.
     * @param exception exception to display in log.
     */
    public static void e(String error, Exception exception) {
        if(ENABLED) callLogger("e", DEFAULT_TAG, error, exception);
    }

	/**
	 * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
	 *
	 * @param exception exception whose message is displayed in log.
	 */
	public static void ex(Exception exception) {
		// A null exception is accepted and simply logs nothing.
		if(EXCEPTION_ENABLED && exception != null) callLogger("e", DEFAULT_TAG, exception.getMessage(), exception);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message.
	 *
	 * @param exception throwable whose message is displayed in log.
	 */
	public static void ex(Throwable exception) {
		if(EXCEPTION_ENABLED && exception != null) callLogger("e", DEFAULT_TAG, exception.getMessage(), exception);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.e and displays log with tag as <code>tag</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 * @param tag tag for easy identification of log.
	 */
	public static void e(String message, String tag) {
		if(ENABLED) callLogger("e", tag, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.w and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message. 
	 * 
	 * @param message message to display in log.
	 */
	public static void w(String message) {
		if(ENABLED) callLogger("w", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.w and displays log with tag as <code>tag</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 * @param tag tag for easy identification of log.
	 */
	public static void w(String message, String tag) {
		if(ENABLED) callLogger("w", tag, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.v and displays log with tag as <code>DEFAULT_TAG</code> and method name and class name as prefix in log message. 
	 * 
	 * @param message message to display in log.
	 */
	public static void v(String message) {
		if(ENABLED) callLogger("v", DEFAULT_TAG, message);
	}

	/**
	 * This uses the <b>android.util.Log</b> method Log.v and displays log with tag as <code>tag</code> and method name and class name as prefix in log message.
	 * 
	 * @param message message to display in log.
	 * @param tag tag for easy identification of log.
	 */
	public static void v(String message, String tag) {
		if(ENABLED) callLogger("v", tag, message);
	}

	/**
	 * Common method used by all the log methods to call the android.util.Log method and display the log.
	 * 
	 * @param methodName name of the method from the android.util.Log class
	 * @param tag tag for easy identification of log.
	 * @param message message to display in log.
	 */
	public static void callLogger(String methodName, String tag, String message){
		// Repeats the ENABLED check so direct callers are gated too. The four-argument overload
		// checks no flag, which is what lets ex log when only EXCEPTION_ENABLED is set; its
		// callers must gate it themselves.
		if(ENABLED) callLogger(methodName, tag, message, null);
	}

	/**
	 * Common method used by all the log methods to call the android.util.Log method and display the log.
	 * 
	 * @param methodName name of the method from the android.util.Log class
	 * @param tag tag for easy identification of log.
	 * @param message message to display in log.
	 * @param exception error to display in log.
	 */
	public static void callLogger(String methodName, String tag, String message, Throwable exception){
		// Any failure here, including a stack shorter than depth, is caught and printed to
		// standard error, so a log call never throws into the caller.
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			// Log is reached by reflection so methodName picks the level. It must name a static
			// Log method taking (String, String) or (String, String, Throwable), e.g. "d" or "w".
			// Any other name makes getMethod throw NoSuchMethodException, and the entry is lost.
			Class<?> c = Class.forName("android.util.Log");

			Method incomingMethod;
			if (exception == null) {
				incomingMethod = c.getMethod(methodName, String.class, String.class);
				// A null message is appended as the text "null" after the prefix.
				incomingMethod.invoke(null, tag, getTrace(stackTrace) + message);
			} else {
				incomingMethod = c.getMethod(methodName, String.class, String.class, Throwable.class);
				incomingMethod.invoke(null, tag, getTrace(stackTrace) + message, exception);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the custom trace info as a prefix for the log message.
	 * 
	 * @param stackTrace stacktrace array
	 * @return trace used as prefix to the log message
	 */
	public static String getTrace(StackTraceElement[] stackTrace){
		// Example prefix: "[MainNavigation][setup][549] ", followed by the message.
		return "[" + getClassName(stackTrace) + "][" + getMethodName(stackTrace) + "][" + getLineNumber(stackTrace) + "] ";
	}

	/**
	 * Retrives the Class Package Name from the stackTrace
	 * 
	 * @param stackTrace stacktrace array
	 * @return classPackage the package name of the class
	 */
	public static String getClassPackage(StackTraceElement[] stackTrace) {
		// depth counts the frames for stack capture, both callLogger overloads and the public log
		// method, which sit below the caller of the logger. Adding or removing a wrapper layer
		// shifts which frame is read.
		return stackTrace[depth].getClassName();
	}

	/**
	 * Retrives the Class name from the stackTrace
	 * 
	 * @param stackTrace stacktrace array
	 * @return className the path of the class
	 */
	public static String getClassName(StackTraceElement[] stackTrace) {
		// Keeps only the part after the last dot. Inner and anonymous classes keep their "$"
		// suffix, e.g. "SearchActivity$1".
		String[] temp = stackTrace[depth].getClassName().split("\\.");
		return temp[temp.length - 1];
	}

	/**
	 * Retrives the Method name from the stackTrace.
	 * 
	 * @param stackTrace stacktrace array
	 * @return methodName the name of the method where the log was called, useful for identifying where log came and how to navigate to source.
	 */
	public static String getMethodName(StackTraceElement[] stackTrace) {
		return stackTrace[depth].getMethodName();
	}

	/**
	 * Retrives the Line Number of the code followed by the log.
	 * 
	 * @param stackTrace stacktrace array
	 * @return lineNumber the line number from the current file where the log was called used for error identification.
	 */
	public static int getLineNumber(StackTraceElement[] stackTrace) {
		// StackTraceElement returns a negative number when the line is unknown or the frame is
		// native.
		return stackTrace[depth].getLineNumber();
	}

}
