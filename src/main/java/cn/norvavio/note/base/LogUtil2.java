/*
 * Forwards each call to the android.util.Log method of the same level, with no filtering by level
 * or build type.
 */
package cn.norvavio.note.base;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public final class LogUtil2 {

    private LogUtil2() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so a null msg still logs a
        // line.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
