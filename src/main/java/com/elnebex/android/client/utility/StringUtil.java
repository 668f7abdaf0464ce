/*
 * Small string helpers: resource lookup through the application context with "[APPNAME]" replaced
 * by the app_name resource, plus blank checks and capitalization.
 */
package com.elnebex.android.client.utility;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class StringUtil {

    public static String getString(int stringKey) {

    	return getString(stringKey, null);
	}
	
	/**
	 * A failure to read app_name is logged and brandedAppName stays null; formatReplacementValue
	 * is passed to getString only when it is non-null.
	 */
	public static String getString(int stringKey, Object formatReplacementValue) {
		String brandedAppName = null;
		try {
			brandedAppName = MyApplicationAbstract.getAppContext().getString(R.string.app_name);
		} catch (Exception e) {
			JottaLog.ex(e);
		}

        String msg;
        if (formatReplacementValue != null) {
            msg = MyApplicationAbstract.getAppContext().getString(stringKey, formatReplacementValue);
        } else {
            msg = MyApplicationAbstract.getAppContext().getString(stringKey);
        }

        if (msg.contains("[APPNAME]")) {
            msg = msg.replace("[APPNAME]", brandedAppName);
        }

        return msg;
	}

	public static boolean isEmpty(String string) {
		// Whitespace-only strings count as empty, e.g. "  " returns true.
		return string == null || string.trim().length() == 0;
	}

	public static String capitalize(String str) {
	    if (str == null || str.length() == 0)
	        return str;
	    return String.valueOf(Character.toTitleCase(str.charAt(0))) + str.substring(1);
	}

	public static String trimToNull(String s) {
		// Non-blank input is returned untrimmed, so " a " stays " a "; a null argument throws
		// NullPointerException.
		return s.trim().length() == 0? null : s;
	}

}
