// Stand-in for the outside library's Log4Cam: the camera module's logger, through android.util.Log.
package com.core.glcore.util;

import android.util.Log;

public class Log4Cam {
    private static final String TAG = "Log4Cam";

    /** msg may be null (callers pass e.getMessage()). */
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
