/*
 * Gets a task onto the main thread and lets the caller choose whether it may run at once there or
 * must always wait its turn in the queue.
 */
package cn.norvavio.note.setting;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread: at once when the caller says it is already there, else posted.
 */
public class TaskRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable task, boolean mainThread) {
        // Both must hold: passing false always posts, even on the main thread, so the task runs
        // after the current message instead of during it.
        if (mainThread && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
