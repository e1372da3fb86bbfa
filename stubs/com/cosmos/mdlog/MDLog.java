// Stand-in for the outside logging library's MDLog: tagged logging through android.util.Log.
package com.cosmos.mdlog;

import android.util.Log;

public class MDLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void printErrStackTrace(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }
}
