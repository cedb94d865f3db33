/*
 * Finishes every task the app owns, which closes all its activities and removes them from recents.
 */
package cn.norvavio.note.base.exit;

import android.app.ActivityManager;
import android.content.Context;

import cn.norvavio.note.base.AppBase;

import java.util.List;

/**
 * Closes the app's screens: every task of the app is finished and removed from recents.
 */
public final class ExitLauncher {

    private ExitLauncher() {
    }

    public static void launch() {
        AppBase app = AppBase.getInstance();
        // Without an application instance or an activity service it does nothing.
        if (app == null) {
            return;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            task.finishAndRemoveTask();
        }
    }
}
