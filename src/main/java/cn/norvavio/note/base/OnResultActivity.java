/*
 * Forwards each onActivityResult, after the parent class has handled it, to every
 * ActivityResultListener in resultListeners, in list order.
 */
package cn.norvavio.note.base;

import android.content.Intent;

import cn.norvavio.note.base.passcode.PasscodeBaseActivity;

import java.util.Vector;

public class OnResultActivity extends PasscodeBaseActivity {

    public static interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    private Vector<ActivityResultListener> resultListeners = new Vector<ActivityResultListener>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Vector iterator fails fast, so changing the list from inside a listener throws
        // ConcurrentModificationException.
        for (ActivityResultListener listener : resultListeners) {
            listener.onResult(requestCode, resultCode, data);
        }
    }
}
