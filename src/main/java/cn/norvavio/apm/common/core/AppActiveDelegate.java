/*
 * Reports through one shared instance whether this process currently runs at foreground
 * importance, asking ActivityManager afresh on each call.
 */
package cn.norvavio.apm.common.core;

import android.app.ActivityManager;

/**
 * Whether the app is active, i.e. its process runs at foreground importance.
 */
public class AppActiveDelegate {
    public static final AppActiveDelegate INSTANCE = new AppActiveDelegate();

    public boolean isActive() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance numbers mean more important, so <= accepts foreground and anything
        // ranked above it.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
