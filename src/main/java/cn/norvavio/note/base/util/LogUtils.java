/*
 * Log helpers. buildLogMessage only formats a line and writes nothing, and logError sends a
 * throwable's full stack trace to Logcat under the Note tag. appendLog opens files/app.log in
 * append mode, writes one line and closes it again on every call.
 */
package cn.norvavio.note.base.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats log lines for reports and writes errors to the system log and to a small app log file.
 */
public final class LogUtils {
    private static final String TAG = "Note";

    private LogUtils() {
    }

    /**
     * One line: time, user key, level, module, type, then the message.
     */
    public static String buildLogMessage(String userKey, String level, String module, String type, String message) {
        // A fresh SimpleDateFormat per call is never shared between threads, which matters as the
        // class is not thread-safe. Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " [" + userKey + "] " + level + "/" + module + " " + type + ": " + message;
    }

    public static void logError(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    /**
     * Adds one line to files/app.log.
     */
    public static void appendLog(String text, Context context) {
        if (context == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), "app.log"), true);
            try {
                writer.write(text + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "appendLog failed", e);
        }
    }
}
