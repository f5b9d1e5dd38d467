/*
 * Wraps android.util.Log behind a minimum-level filter: each method logs only when the level field
 * is at or below its own rank, under the fixed tag "DeviceModule", with the caller's tag and
 * message joined by "==>".
 */
package io.device.uniplugin.utils;

import android.util.Log;

public class LogUtil {
    private final static int VERBOSE = 1;
    private final static int DEBUG = 2;
    private final static int INFO = 3;
    private final static int WARN = 4;
    private final static int ERROR = 5;
    private final static String TAG = "DeviceModule";
    /**
     * Set to INFO, so v and d calls print nothing while i, w and e pass.
     */
    private static int level = INFO;

    public static void v(String tag, String info) {
        if (level <= VERBOSE)
            Log.v(TAG, tag + "==>" + info);
    }

    public static void d(String tag, String info) {
        if (level <= DEBUG)
            Log.d(TAG, tag + "==>" + info);
    }

    public static void i(String tag, String info) {
        if (level <= INFO)
            Log.i(TAG, tag + "==>" + info);
    }

    public static void w(String tag, String info) {
        if (level <= WARN)
            Log.w(TAG, tag + "==>" + info);
    }

    public static void e(String tag, String info) {
        if (level <= ERROR)
            Log.e(TAG, tag + "==>" + info);
    }
}
