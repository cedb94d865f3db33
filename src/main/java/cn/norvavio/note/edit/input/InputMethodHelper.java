/*
 * Static helpers around the system InputMethodManager: a cached manager lookup, showing and hiding
 * the soft keyboard, and a broadcast receiver that reacts to input-method changes. A single shared
 * SoftInputResultReceiver holds the shown and requested flags plus an action to run later.
 * showSoftInputThen sets these, and finishSoftInputRequest clears them and runs the action.
 */
package cn.norvavio.note.edit.input;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodHelper {
    @SuppressLint("ParcelCreator")
    public static class SoftInputResultReceiver extends ResultReceiver {
        /**
         * Starts true and is set true again by a RESULT_SHOWN result or by markSoftInputShown;
         * only finishSoftInputRequest sets it false.
         */
        boolean softInputShown = true;
        boolean softInputRequested = false;

        Runnable pendingAction;

        public SoftInputResultReceiver() {
            // Built with no Handler, so results are not posted to any thread's message queue.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == InputMethodManager.RESULT_SHOWN) {
                softInputShown = true;
            }
        }
    }

    /**
     * 监听输入法广播。
     */
    public static BroadcastReceiver registerInputMethodReceiver(final View view) {
        // Registered at most once: later calls return the existing receiver, which still refers to
        // the first view passed in.
        if (changeReceiver == null) {
            changeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only while that view has focus, the keyboard is hidden and then shown again
                    // 500 ms later.
                    if (!view.isFocused()) {
                        return;
                    }
                    hideSoftInputFor(view);

                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSoftInput(view);
                        }
                    }, 500);
                }

            };
            Context context = view.getContext();

            context.registerReceiver(changeReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        }
        return changeReceiver;
    }

    public static InputMethodManager getInputMethodManager(Context ctx) {
        // A null context returns the last cached manager, which is still null if no non-null
        // context has been given yet.
        cachedManager = (ctx == null) ? cachedManager : (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        return cachedManager;
    }

    public static final boolean isSoftInputRequested() {
        return receiverState.softInputRequested;
    }

    public static boolean isSoftInputShown() {
        return receiverState.softInputShown;
    }

    public static void finishSoftInputRequest() {
        receiverState.softInputShown = false;
        receiverState.softInputRequested = false;
        // The pending action runs once and is then cleared; with none set, only the flags change.
        if (receiverState.pendingAction != null) {
            receiverState.pendingAction.run();
            receiverState.pendingAction = null;
        }
    }

    public static boolean hideSoftInputFor(View editor) {
        if (editor == null)
            return false;
        IBinder token = editor.getWindowToken();
        return hideSoftInputFromWindow(editor.getContext(), token, null);
    }

    public static boolean hideSoftInputFromWindow(Context context, IBinder token, ResultReceiver resultReceiver) {
        boolean result = false;
        InputMethodManager imm = getInputMethodManager(context);
        if (imm != null)
            result = imm.hideSoftInputFromWindow(token, 0, resultReceiver);
        return result;
    }

    public static boolean hideSoftInputView(View view, ResultReceiver resultReceiver) {
        if (view == null)
            return false;
        Context ctx = view.getContext();
        InputMethodManager imm = getInputMethodManager(ctx);
        if (imm != null)
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
        return false;
    }

    public static void hideSoftInput(View view) {
        hideSoftInputView(view, null);
    }

    public static final void markSoftInputShown() {
        receiverState.softInputShown = true;
    }

    public static void showSoftInputThen(View view, Runnable action) {
        if (view == null)
            return;
        receiverState.softInputRequested = true;
        // Replaces any earlier pending action; it runs on finishSoftInputRequest, not when the
        // keyboard result arrives.
        receiverState.pendingAction = action;
        Context ctx = view.getContext();
        InputMethodManager imm = getInputMethodManager(ctx);
        if (imm != null)
            imm.showSoftInput(view, 0, receiverState);
    }

    public static void showSoftInput(View view) {
        showSoftInputThen(view, null);
    }

    /**
     * 取消监听输入法。
     */
    public static void unbindInputMethodChange(final View view) {
        // An exception from unregisterReceiver is only logged and leaves changeReceiver set.
        try {
            if (changeReceiver != null) {
                Context context = view.getContext();
                context.unregisterReceiver(changeReceiver);
                changeReceiver = null;
            }
        } catch (Exception ex) {
            Log.e("unBindInputMethodChange", ex.toString());
        }
    }

    // / --------------- static implementation --- static implementation -----------------------

    private static InputMethodManager cachedManager;
    /**
     * Shared by every view that uses these helpers.
     */
    private static SoftInputResultReceiver receiverState = new SoftInputResultReceiver();
    private static BroadcastReceiver changeReceiver = null;

}
