/*
 * Keeps a single counter across all activities, which only start and stop events change. It must
 * be registered before any activity starts, or the count misses the activities already running.
 */
package cn.norvavio.note.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Counts the app's started activities: when the first one starts the app enters the foreground
 * (BROAD_CAST_ENTER_FRONT_STAGE), when the last one stops it goes to the background
 * (BROAD_CAST_ENTER_BACK_STAGE). The broadcasts stay inside the app.
 */
class AppStageTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between start and stop; it never drops below 0.
     */
    private int startedCount;

    private void sendStage(Activity activity, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(activity.getPackageName());
        activity.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the step from 0 to 1 announces the foreground. When one activity opens another, the
        // second starts before the first stops, so the count goes 1, 2, 1 and no broadcast fires.
        if (startedCount == 1) {
            sendStage(activity, "BROAD_CAST_ENTER_FRONT_STAGE");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop without a matching start is ignored, which keeps the count from going negative.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                sendStage(activity, "BROAD_CAST_ENTER_BACK_STAGE");
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
