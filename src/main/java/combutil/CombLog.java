/*
 * Writes debug and error lines under the tag "Comb"; d prefixes the project id, so project 7 logs
 * "[7] msg".
 */
package combutil;

import android.util.Log;

/**
 * Log lines of the comb data, tagged with the project they belong to.
 */
public class CombLog {
    private static final String TAG = "Comb";

    public static void d(int projectId, String msg) {
        Log.d(TAG, "[" + projectId + "] " + msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
