/*
 * Debug helpers: a short digit string from the current time and an exception's stack trace as
 * text.
 */
package com.talvetra.moment.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugUtils {
	public static String getTimeSuffix() {
		String ts = String.valueOf(System.currentTimeMillis());
		if (ts.length() > 5){
			// Keeps four digits and drops the last one: for "1234567" the range 2..6 gives "3456".
			return ts.substring(ts.length()-5, ts.length() - 1);
		}
		return ts;
	}
    /**
     * 格式化打印异常
     * @param ex
     * @return
     */
    public static String getStackTraceString(Exception ex) {
		if (ex != null) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw, true);
			ex.printStackTrace(w);
			return sw.toString();
		}

		return null;
	}
}
