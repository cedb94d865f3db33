/*
 * Shows and hides the soft keyboard through the system input method service, which it looks up
 * from a view's context. Each lookup that is given a context caches the service, and a call with a
 * null context reuses that cache. hideSoftKeyboardThen runs a callback after a hide request. The
 * callback runs through a result receiver 100 ms after the input method reports back, or at once
 * when the hide call returns false.
 */
package cn.norvavio.note.base.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {

    /**
     * Last service fetched with a non-null context; it stays null until such a call happens.
     */
    private static InputMethodManager inputMethodManager;

    /**
     * A null context returns the cached service. Any other context fetches the service again and
     * replaces the cache, even when the fetch yields null.
     */
    public static InputMethodManager getInputMethodManager(Context context) {
        InputMethodManager res;
        if (context == null) {
            res = inputMethodManager;
        } else {
            res = (InputMethodManager) context.getSystemService("input_method");
            inputMethodManager = res;
        }
        return res;
    }

    /**
     * Returns false when no service can be resolved; otherwise returns what
     * hideSoftInputFromWindow reports, called with no flags.
     */
    public static boolean hideSoftInput(Context context, IBinder windowToken, ResultReceiver resultReceiver) {
        InputMethodManager imm = getInputMethodManager(context);
        if (imm == null) {
            return false;
        }
        return imm.hideSoftInputFromWindow(windowToken, 0, resultReceiver);
    }

    public static boolean hideSoftKeyboard(View anchorView) {
        if (anchorView == null) {
            return false;
        }
        return hideSoftInput(anchorView.getContext(), anchorView.getWindowToken(), null);
    }

    public static boolean hideSoftKeyboardWithReceiver(View anchorView, ResultReceiver resultReceiver) {
        if (anchorView == null) {
            return false;
        }
        return hideSoftInput(anchorView.getContext(), anchorView.getWindowToken(), resultReceiver);
    }

    /**
     * The Handler is built on the calling thread's Looper, so the delayed callback runs on that
     * thread. When the hide call returns false, including for a null view, the runnable runs
     * synchronously instead.
     */
    public static boolean hideSoftKeyboardThen(View anchorView, Runnable runnable) {
        boolean res = hideSoftKeyboardWithReceiver(anchorView,
                new SoftKeyboardResultReceiver(new Handler(), runnable));
        if (!res && runnable != null) {
            runnable.run();
        }
        return res;
    }

    /**
     * On pad devices, input is restarted on the view before showing. Returns false for a null view
     * or when showSoftInput declines.
     */
    public static boolean showSoftKeyboard(View view) {
        if (view == null) {
            return false;
        }
        InputMethodManager imm = getInputMethodManager(view.getContext());
        if (DeviceUtil.isPadDevice()) {
            imm.restartInput(view);
        }
        if (imm == null || !imm.showSoftInput(view, 0)) {
            return false;
        }
        return true;
    }

    /**
     * Same steps as showSoftKeyboard, but passes SHOW_FORCED to showSoftInput.
     */
    public static boolean showSoftKeyboardForced(View view) {
        if (view == null) {
            return false;
        }
        InputMethodManager imm = getInputMethodManager(view.getContext());
        if (DeviceUtil.isPadDevice()) {
            imm.restartInput(view);
        }
        if (imm == null || !imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)) {
            return false;
        }
        return true;
    }

    static final class SoftKeyboardResultReceiver extends ResultReceiver {
        private Runnable callback;
        final Handler handler;

        public SoftKeyboardResultReceiver(Handler handler, Runnable cb) {
            super(handler);
            this.handler = handler;
            callback = cb;
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }, 100);
        }
    }
}
