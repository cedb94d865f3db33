/*
 * Answers every access check at once, on the caller's thread, with true; a null callback is simply
 * skipped.
 */
package cn.norvavio.note.base;

import android.app.Activity;

/**
 * Access check before a screen leaves for the login or main screen. The notes' folders need no
 * grant of their own (they are app-private), so the check always passes.
 */
public final class NoteDirProvider {

    private NoteDirProvider() {
    }

    public static void checkAuth(Activity activity, Callback<Boolean> callback) {
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
