/*
 * Holds two process-wide flags telling whether a sync and a V2 sync are running. Each read and
 * write happens under `INSTANCE`'s monitor and logs at debug level.
 */
package cn.norvavio.note.noteservice.down;

import cn.norvavio.note.base.LogUtil2;

public final class SyncStateHelper {
    private static final String TAG = "SyncStateHelper";

    /**
     * Static, but guarded by locking `this`; since the constructor is private and `INSTANCE` is
     * the only instance, every access uses one lock.
     */
    private static boolean isSyncing = false;
    private static boolean isV2Syncing = false;

    public final static SyncStateHelper INSTANCE = new SyncStateHelper();

    private SyncStateHelper() {
    }


    public final boolean isSyncing() {
        synchronized (this) {
            LogUtil2.debug(TAG, "isSyncing = " + isSyncing);
            return isSyncing;
        }
    }

    public final boolean isV2Syncing() {
        synchronized (this) {
            LogUtil2.debug(TAG, "isV2Syncing = " + isV2Syncing);
            return isV2Syncing;
        }
    }

    /**
     * Logs the old and new value. A caller that checks `isSyncing` and then sets it makes two
     * separately locked calls, so another thread can act in between.
     */
    public final void setIsSyncing(boolean flag) {
        synchronized (this) {
            LogUtil2.debug(TAG, "setIsSyncing: " + flag + ", curr = " + isSyncing);
            SyncStateHelper.isSyncing = flag;
        }

    }

    public final void setIsV2Syncing(boolean flag) {
        synchronized (this) {
            LogUtil2.debug(TAG, "setIsV2Syncing: " + flag + ", curr = " + isV2Syncing);
            SyncStateHelper.isV2Syncing = flag;
        }

    }
}
