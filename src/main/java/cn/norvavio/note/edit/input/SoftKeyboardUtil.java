/*
 * Static helpers that show and hide the soft keyboard through InputMethodManager and keep one
 * process-wide record of its state. showSoftInputThen marks a show as requested, stores a callback
 * and passes the single shared KeyboardReceiver to the manager, whose RESULT_SHOWN sets
 * keyboardShown. resetKeyboardState clears both flags and runs the stored callback once.
 * registerInputMethodChange and unbindInputMethodChange act as a pair around one static receiver
 * that re-shows the keyboard after the input method changes.
 */
package cn.norvavio.note.edit.input;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.norvavio.note.base.util.ActivityStarter;

public class SoftKeyboardUtil {

    /**
     * 当前保存的InputMethodManager对象
     */
    private static InputMethodManager inputMethodManager;


    /**
     * 键盘显示隐藏监听器
     */
    private static KeyboardReceiver keyboardReceiver = new KeyboardReceiver();

    /**
     * 获取键盘隐现监听器的对象
     *
     * @return the keyboardReceiver
     */
    static KeyboardReceiver getKeyboardReceiver() {
        return keyboardReceiver;
    }


    /**
     * 输入法变化监听器
     */
    private static BroadcastReceiver inputMethodReceiver = null;

    public static BroadcastReceiver registerInputMethodChange(final View view) {
        // Only the first call creates and registers a receiver; later calls return that same one,
        // which keeps acting on the view captured here until unbindInputMethodChange clears it.
        if (inputMethodReceiver == null) {
            inputMethodReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Only a focused view reacts: the keyboard is hidden now and shown again on
                    // the view 500 ms later.
                    if (!view.isFocused()) {
                        return;
                    }

                    SoftKeyboardUtil.hideSoftInputFromView(view);
                    //稍后重新显示键盘
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoftKeyboardUtil.showSoftInput(view);
                        }
                    }, 500);

                }
            };

            ActivityStarter.registerReceiver(view.getContext(), inputMethodReceiver,
                    new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        }
        return inputMethodReceiver;
    }

    public static void unbindInputMethodChange(View view) {
        try {
            // Unregistering uses this view's context, and any exception is only logged; the field
            // is cleared only after a successful unregister, so a failure leaves the receiver
            // recorded.
            if (inputMethodReceiver != null) {
                view.getContext().unregisterReceiver(inputMethodReceiver);
                inputMethodReceiver = null;
            }
        } catch (Exception e) {
            Log.e("unBindInputMethodChange", e.toString());
        }
    }

    /**
     * 获取InputMethodManager对象
     *
     * @return InputMethodManager对象
     */
    public static InputMethodManager getInputMethodManager(Context context) {
        // With a null context the last cached manager is returned, which is null if no earlier
        // call passed a context; otherwise the cache is refreshed.
        if (context == null) {
            return inputMethodManager;
        }
        InputMethodManager im = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager = im;
        return inputMethodManager;
    }


    public static void hideSoftInput(View view) {
        hideSoftInputWithResult(view, null);
    }

    /**
     * 隐藏键盘
     *
     * @param resultReceiver 接收隐藏结果
     */
    public static boolean hideSoftInputWithResult(View view, ResultReceiver resultReceiver) {
        // Returns false for a null view or a missing manager; otherwise it returns the manager's
        // result for the view's window token, with flags 0.
        if (view == null) {
            return false;
        }
        InputMethodManager m = getInputMethodManager(view.getContext());
        if (m != null) {
            return m.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
        }
        return false;
    }


    public static boolean hideSoftInputFromToken(Context context, IBinder windowToken, ResultReceiver resultReceiver) {
        InputMethodManager m = getInputMethodManager(context);
        if (m != null) {
            return m.hideSoftInputFromWindow(windowToken, 0, resultReceiver);
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    public static boolean hideSoftInputFromView(View view) {
        if (view == null) {
            return false;
        }

        // Same effect as hideSoftInputWithResult(view, null), reached through the token-based
        // path.
        return hideSoftInputFromToken(view.getContext(), view.getWindowToken(), null);
    }


    /**
     * 软键盘是否显示
     *
     * @return true:显示
     */
    public static boolean isKeyboardShown() {
        // keyboardShown starts true, so this reports shown until resetKeyboardState or a show
        // request changes it.
        return keyboardReceiver.keyboardShown;
    }

    /**
     * 软键盘是否即将显示
     *
     * @return true:显示
     */
    public static final boolean isKeyboardShowing() {
        return keyboardReceiver.showRequested;
    }

    /**
     * 重置键盘显示状态
     */
    public static void resetKeyboardState() {
        keyboardReceiver.keyboardShown = false;
        keyboardReceiver.showRequested = false;
        // The stored callback is cleared after it runs, so each stored callback runs at most once.
        if (keyboardReceiver.callback != null) {
            keyboardReceiver.callback.run();
            keyboardReceiver.callback = null;
        }
    }

    public static final void markKeyboardShown() {
        // Only keyboardShown is set; showRequested is left unchanged.
        keyboardReceiver.keyboardShown = true;
    }

    /**
     * 显示键盘
     */
    public static void showSoftInput(View view) {
        showSoftInputThen(view, null);
    }

    public static void showSoftInputThen(View view, Runnable callback) {
        if (view == null) {
            return;
        }
        // Set before the manager is queried, so isKeyboardShowing reports true even when no
        // manager is available; a new call replaces any callback not yet run.
        keyboardReceiver.showRequested = true;
        keyboardReceiver.callback = callback;

        InputMethodManager m = getInputMethodManager(view.getContext());
        if (m != null) {
            // The shared KeyboardReceiver gets the result code, so keyboardShown is updated only
            // when the system reports RESULT_SHOWN.
            m.showSoftInput(view, 0, keyboardReceiver);
        }
    }


    @SuppressLint("ParcelCreator")
    static final class SoftKeyboardResultReceiver extends ResultReceiver {

        Handler handler;
        private Runnable pendingAction;

        static Runnable getPendingAction(SoftKeyboardResultReceiver receiver) {
            return receiver.pendingAction;
        }

        protected SoftKeyboardResultReceiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == InputMethodManager.RESULT_SHOWN) {
                getKeyboardReceiver().keyboardShown = true;
            }
            // handler must be set before a result arrives; after marking the shared receiver shown
            // on RESULT_SHOWN, any pending action runs 100 ms later on it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getPendingAction(SoftKeyboardResultReceiver.this) != null) {
                        getPendingAction(SoftKeyboardResultReceiver.this).run();
                    }
                }
            }, 100);
        }

    }


    /**
     * 软键盘显示隐藏监听
     */
    @SuppressLint("ParcelCreator")
    public static class KeyboardReceiver extends ResultReceiver {

        /**
         * keyboardShown starts true and showRequested false; callback is stored by
         * showSoftInputThen and run only by resetKeyboardState.
         */
        boolean keyboardShown = true;
        boolean showRequested = false;
        Runnable callback;

        @SuppressWarnings("deprecation")
        public KeyboardReceiver() {
            // With a null Handler, onReceiveResult runs on whichever thread delivers the result.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Other result codes leave the flag unchanged, so only resetKeyboardState sets it back
            // to false.
            if (resultCode == InputMethodManager.RESULT_SHOWN) {
                keyboardShown = true;
            }
        }

    }


}
