/*
 * Shows a loading view, runs a note sync for the signed-in user, and when the sync ends closes the
 * hosting activity with RESULT_OK. startSync registers a broadcast receiver on the fragment's
 * activity and then starts the sync. Three cases lead to finishSyncAndReturn: the SYNC_OVER
 * broadcast, a sync error, or having no online user. finishSyncAndReturn unregisters the receiver,
 * hides the view and finishes the activity on the UI thread. The syncing flag is set when a sync
 * starts, cleared on finish or error, and read through isSyncing.
 */
package cn.norvavio.note.login;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class SyncLoginHelper {
    private final View loadingView;
    private final Fragment fragment;
    private final String loginType;
    /**
     * True from the moment a sync is launched until it finishes or fails; a startSync with no
     * online user leaves it false.
     */
    private boolean syncing = false;

    /**
     * Registered in startSync and unregistered in finishSyncAndReturn; SYNC_START and SYNC_SUCCESS
     * are only logged, and SYNC_OVER is what ends the flow.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        boolean syncSucceeded;

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.norvavio.note.noteservice.broadcast.SYNC_START":
                    LogUtil2.error("Note", "list sync start");
                    break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS":
                    LogUtil2.error("Note", "list sync success");
                    if (!syncSucceeded) {
                        syncSucceeded = true;
                    }
                    break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_OVER":
                    LogUtil2.error("Note", "list sync over");
                    finishSyncAndReturn();
                    break;
            }
        }
    };

    /**
     * loginType decides whether MainActivity is opened after the sync finishes.
     */
    public SyncLoginHelper(View loadingView, Fragment fragment, String loginType) {
        this.loadingView = loadingView;
        this.fragment = fragment;
        this.loginType = loginType;
    }

    /**
     * Returns without any cleanup when the fragment has no activity, so the receiver and the
     * loading view are left as they were.
     */
    private void finishSyncAndReturn() {
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // Posted to the UI thread because it is also reached from the sync client's error
        // callback, which may not run there, and the view and activity calls belong on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unregistering first stops a later SYNC_OVER from running this teardown a second
                // time.
                unregisterSyncReceiver();

                loadingView.setVisibility(View.GONE);

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                syncing = false;

                // Only a user who arrived without being logged in is sent on to MainActivity; the
                // start goes through the fragment after the activity was told to finish.
                if (TextUtils.equals(loginType, "LOGIN_TYPE_USER_NOT_LOGIN")) {
                    Intent toMainIntent = new Intent(activity, MainActivity.class);
                    fragment.startActivity(toMainIntent);
                }
            }
        });
    }

    /**
     * Swallows the exception unregisterReceiver throws when the receiver was never registered, as
     * on the no-online-user path of startSync.
     */
    private void unregisterSyncReceiver() {
        try {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.unregisterReceiver(syncReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    // Returns true while no sync is in progress.
    public boolean isSyncing() {
        return !syncing;
    }

    /**
     * Must run while the fragment is attached, since the receiver is registered on
     * fragment.getActivity().
     */
    public void startSync() {
        loadingView.setVisibility(View.VISIBLE);

        NoteServiceClient client = NoteServiceClient.getInstance();
        UserInfo user = client.getOnlineUser();
        // With no signed-in user there is nothing to sync, so the activity is closed at once
        // without registering the receiver.
        if (user == null) {
            finishSyncAndReturn();
            return;
        }

        syncing = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_START");
        filter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS");
        filter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_OVER");
        fragment.getActivity().registerReceiver(syncReceiver, filter);
        // The callback overrides only onError; a successful sync is detected through the SYNC_OVER
        // broadcast instead.
        client.syncNotes(user.getToken(), user.getId(), true, new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                syncing = false;
                finishSyncAndReturn();
            }
        });
    }
}
