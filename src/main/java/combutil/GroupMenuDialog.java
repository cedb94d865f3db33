/*
 * Stores each project's request time under its own key in FilterMapHelper's preferences, so
 * projects never overwrite each other.
 */
package combutil;

import android.content.Context;

import combhelper.FilterMapHelper;

/**
 * Reads and writes the time (epoch ms) until which a project's filter map request waits.
 */
public class GroupMenuDialog {
    /**
     * 0 when no time was written for the project.
     */
    public static long readRequestTime(Context context, FilterMapHelper helper, int projectId) {
        // The key is "request_time_" plus the id, for example "request_time_7".
        return helper.getPreferences(context).getLong("request_time_" + projectId, 0L);
    }

    public static void writeRequestTime(Context context, FilterMapHelper helper, int projectId, long time) {
        // apply makes the new time readable at once, while the disk write finishes in the
        // background.
        helper.getPreferences(context).edit().putLong("request_time_" + projectId, time).apply();
    }
}
