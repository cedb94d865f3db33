/*
 * Shows one short toast for a failed network call and keeps a reference to it, so a newer toast
 * replaces the previous one instead of queueing behind it.
 */
package cn.norvavio.note.common;

import android.widget.Toast;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.NetworkUtil;

/**
 * Tells the user that a network call failed: "no network" when offline, "timed out" otherwise.
 * Runs on the main thread.
 */
public class NetworkErrorTip {
    private static Toast toast;

    public static void show() {
        hide();
        // A device that is still connected means the server did not answer, so connected picks the
        // timeout message and offline picks the invalid-network one.
        int msg = NetworkUtil.isConnectedToNetwork(AppBase.getInstance())
                ? R.string.public_network_timeout : R.string.public_network_invalid;
        toast = Toast.makeText(AppBase.getInstance(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void hide() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
