/*
 * Caches the current process's name once updateProcessName has run, and lets callers tell whether
 * they run in the process whose name ends in ":crash". On API 28 and later the name comes straight
 * from Application; below that it is found by matching this process id in the running-process
 * list.
 */
package cn.norvavio.note.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Knows the name of the process the app runs in; the crash screen has its own ":crash" process.
 */
final class ProcessManager {
    /**
     * Null until updateProcessName finds a name, so isCrashProcess answers false before then.
     */
    private static String processName;

    private ProcessManager() {
    }

    static void updateProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the list is null or has no entry for this pid, processName keeps its previous
        // value.
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    processName = info.processName;
                    return;
                }
            }
        }
    }

    static String getProcessName() {
        return processName;
    }

    static boolean isCrashProcess() {
        return processName != null && processName.endsWith(":crash");
    }
}
