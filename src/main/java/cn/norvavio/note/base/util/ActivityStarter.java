/*
 * Wraps Context calls for starting activities and handling broadcasts. startActivity reports a
 * missing handler as false instead of throwing. The registerReceiver overloads pick the export
 * flag that Android 13 requires, and unregisterReceiver swallows a second unregister.
 * sendBroadcast passes straight through with no catch.
 */
package cn.norvavio.note.base.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Starts activities and registers, unregisters and sends broadcasts without letting the usual
 * failures (no activity found, receiver not registered) reach the caller.
 */
public final class ActivityStarter {
    private static final String TAG = "ActivityStarter";

    private ActivityStarter() {
    }

    /**
     * Returns false when no activity handles the intent.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // The intent and the exception go to the log, so the failure can still be traced.
            Log.w(TAG, "no activity for " + intent, e);
            return false;
        }
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Defaults to not exported, so on API 33 and later broadcasts from other apps do not reach
        // the receiver.
        return registerReceiver(context, receiver, filter, false);
    }

    /**
     * From API 33 on the receiver is registered with RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED as
     * asked; before that the flag does not exist.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        // Before API 33 the exported argument has no effect.
        return context.registerReceiver(receiver, filter);
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Thrown when the receiver was never registered or has already been unregistered, so a
            // repeated call only logs.
            Log.w(TAG, "receiver not registered");
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
}
