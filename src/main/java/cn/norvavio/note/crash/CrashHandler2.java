/*
 * Uncaught-exception handler that first notifies an optional callback and logs the error. On the
 * main looper thread it then moves the task to back, starts the crash screen with the stack trace,
 * and ends the process after a three-second wait. A crash on any other thread is posted to
 * EventCenter to run the same handling. The thread id and pid given to the constructor decide
 * which process id is killed.
 */
package cn.norvavio.note.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.LogUtils;
import cn.norvavio.note.base.util.ToastUtil;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {
    /**
     * Compared with the current thread's id in exitProcess; pid is used only when that check
     * fails.
     */
    public final long uiThreadId;
    public final int pid;
    private Context context;
    private CrashCallback callback;
    public interface CrashCallback {
        void onCrash();
    }

    public CrashHandler2(Context context, long threadId, int pid, CrashCallback callback) {
        uiThreadId = threadId;
        this.pid = pid;
        this.context = context;
        this.callback = callback;
    }


    /**
     * crashContent holds the formatted log message and crashStack the raw stack trace; the origin
     * and save info are fixed strings.
     */
    private void startCrashActivity(String crashContent, String crashStack) {
        Intent intent = new Intent();
        //如果从别的地方启动Activity，需要加 new Task flag
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, CrashActivity.class);
        intent.putExtra("CRASH_CONTENT", crashContent);
        intent.putExtra("CRASH_STACK", crashStack);
        intent.putExtra("CRASH_FROM", "note");
        intent.putExtra("SaveInfo", "none");
        // Without an Activity context, the crash task is also placed above the home task, so
        // leaving it returns to the home screen.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        }
        context.startActivity(intent);
    }

    private void handleCrash(Throwable e) {
        try {
            // Any failure while building or launching the crash screen falls back to a toast and
            // still ends the process.
            sendToBackground();
            onPreCrash();
            String errorType = e.getClass().getSimpleName();
            String logContent = LogUtils.buildLogMessage(AppBase.getInstance().getAppKey(), "ERROR", "NOTE",
                    errorType, Log.getStackTraceString(e));
            String stack = Log.getStackTraceString(e);
            startCrashActivity(logContent, stack);
            exitProcess();
        } catch (Throwable t) {
            ToastUtil.showToast(R.string.app_unknownError);
            sendToBackground();
            exitProcess();
        }
    }

    private void sendToBackground() {
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.moveTaskToBack(true);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    protected void exitProcess() {
        try {
            // After a 3000 ms pause, the id to kill is this process's own pid on the UI thread and
            // the constructor's pid on any other thread. Any Throwable, including an interrupted
            // sleep, is swallowed.
            Thread.sleep(3 * 1000);
            int id;
            if (Thread.currentThread().getId() == uiThreadId) {
                System.exit(0);
                id = android.os.Process.myPid();
            } else {
                System.exit(0);
                id = pid;
            }
            android.os.Process.killProcess(id);
        } catch (Throwable e) {

        }
    }

    /**
     * Empty hook for subclasses; it runs after the task is moved back and before the crash screen
     * starts.
     */
    protected void onPreCrash() {
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        try {
            // Callback errors are ignored so they cannot stop the crash handling that follows.
            if (callback != null) {
                callback.onCrash();
            }
        } catch (Throwable t) {
            // ignore
        }
        e.printStackTrace();
        LogUtils.logError(e);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handleCrash(e);
        } else {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    handleCrash(e);
                }
            });
        }
    }
}
