/*
 * Finishes the app's tracked activities and then ends the current process when a particular
 * broadcast action arrives. `register` adds a lifecycle callback that records each activity
 * created afterwards in the `ActivityTracker` singleton and drops it on destroy. It also registers
 * one shared receiver instance for that action. On receipt, `onReceive` finishes and removes the
 * tracked activities' tasks, then after 600 ms on the main looper kills its own pid and calls
 * `System.exit`.
 */
package cn.norvavio.note.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.ActivityStarter;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public final class GlobalKillAllProcessReceiver extends BroadcastReceiver {

    /**
     * Feeds `ActivityTracker` from the application's lifecycle callbacks; only create and destroy
     * are used, and the other callbacks do nothing.
     */
    static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityTracker.getInstance().track(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityTracker.getInstance().untrack(activity);
        }
    }

    public static final class ActivityTracker {

        private static volatile ActivityTracker instance;
        /**
         * Entries are keyed by `activity.hashCode()`, so two activities with equal hash codes
         * would overwrite each other's entry. The soft references let an activity be collected
         * even if `untrack` is never called.
         */
        private Map<Integer, SoftReference<Activity>> activities = new HashMap<>();

        private ActivityTracker() {
        }

        /**
         * Double-checked locking; `volatile` on `instance` makes a fully built tracker visible to
         * threads that skip the lock.
         */
        public static ActivityTracker getInstance() {
            if (instance == null) {
                synchronized (ActivityTracker.class) {
                    if (instance == null) {
                        instance = new ActivityTracker();
                    }
                }
            }
            return instance;
        }

        public void track(Activity activity) {
            if (activities != null) {
                // Tracking the same activity again only replaces its entry.
                activities.put(activity.hashCode(), new SoftReference<Activity>(activity));
            }
        }

        public void untrack(Activity activity) {
            if (activities != null) {
                activities.remove(activity.hashCode());
            }
        }

        @SuppressLint("NewApi")
        public void finishAll() {
            if (activities != null) {
                // Entries whose referent was cleared or that are already finishing are skipped.
                // Each throw is swallowed, so one failing activity does not stop the rest of the
                // loop.
                for (Map.Entry<Integer, SoftReference<Activity>> items : activities.entrySet()) {
                    SoftReference<Activity> ref = items.getValue();
                    if (ref != null) {
                        Activity activity = ref.get();
                        if (activity != null && !activity.isFinishing()) {
                            try {
                                activity.moveTaskToBack(true);
                                activity.finishAndRemoveTask();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        }

    }


    private GlobalKillAllProcessReceiver() {

    }

    private static GlobalKillAllProcessReceiver receiver;

    /**
     * The receiver is created once and reused, while each call adds another lifecycle tracker to
     * the application.
     */
    public static void register() {
        if (receiver == null) {
            receiver = new GlobalKillAllProcessReceiver();
        }
        AppBase.getInstance().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.moffice_eng.stop.all.multi.process.forced");
        ActivityStarter.registerReceiver(AppBase.getInstance(), receiver, filter, true);
    }

    /**
     * Nulling the static lets a later `register` build a fresh receiver; the lifecycle callbacks
     * added by `register` stay in place.
     */
    public static void unregister() {
        if (receiver != null) {
            ActivityStarter.unregisterReceiver(AppBase.getInstance(), receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This string must match the action added to the filter in `register`, or the broadcast
        // never reaches this branch.
        if (action.equals("cn.norvavio.moffice_eng.stop.all.multi.process.forced")) {
            ActivityTracker.getInstance().finishAll();
            // The 600 ms delay lets the finish work queued on the main thread run before the pid
            // is killed. `System.exit` is reached only if `killProcess` returns.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    int myPid = Process.myPid();
                    Process.killProcess(myPid);
                    System.exit(-1);
                }
            }, 600);
        }
    }
}
