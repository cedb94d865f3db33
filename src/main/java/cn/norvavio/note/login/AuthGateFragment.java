/*
 * Retained gate fragment with no view of its own: it runs a stored action when the user is signed
 * in, and otherwise opens the login screen for a result. Callers set the action with
 * setPendingAction and then call runWhenSignedIn. The action runs later from onActivityResult when
 * request 123 comes back.
 */
package cn.norvavio.note.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;

import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class AuthGateFragment extends Fragment {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable pendingAction;

    public AuthGateFragment() {
        // Retained so the pending action survives activity recreation while the login screen is
        // open.
        setRetainInstance(true);
    }

    public void runWhenSignedIn() {
        if (NoteServiceClient.getInstance().isSignIn()
                && pendingAction != null) {
            pendingAction.run();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LoginActivity.startFromFragment(AuthGateFragment.this, 123);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && pendingAction != null) {
            pendingAction.run();
        }
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }
}
