/*
 * Supplies the passcode screen's callback and two ways to recover from a forgotten passcode, both
 * through the login screen. When signed out, the visible title opens a prompt that starts a normal
 * login with request 112. When signed in, the delete title starts a verify login with request 111.
 * Results come back through onCallbackResult into handleActivityResult, which matches on those two
 * codes.
 */
package cn.norvavio.note.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.passcode.PasscodeCallback;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class PasscodeHelper {

    public static final PasscodeCallback createPasscodeCallback() {
        return new PasscodeCallback() {
            @Override
            public boolean isTitleVisible() {
                // The two titles depend on opposite values of isSignIn, so a given sign-in state
                // shows one title or the other.
                return !NoteServiceClient.getInstance().isSignIn();
            }

            @Override
            public void onTitleClick(Activity activity) {
                showForgotPasscodeDialog(activity);
            }

            @Override
            public void onCallbackResult(PasscodeBaseActivity root, int requestCode,
                                         int resultCode, Intent data) {
                handleActivityResult(root, requestCode, resultCode, data);
            }

            @Override
            public boolean isDeleteTitleVisible() {
                return NoteServiceClient.getInstance().isSignIn();
            }

            @Override
            public void onDeleteTitleClick(Activity activity) {
                startVerifyLogin(activity);
            }
        };
    }

    private static void handleActivityResult(final PasscodeBaseActivity root, int requestCode, int resultCode, Intent data) {
        // Both request codes are declared again locally in the methods that launch the login
        // screen. The values here must match those, or results are ignored.
        final int REQ_FORGET_PASSCODE = 111;//通过登录使解除口令成功
        final int REQ_LOGIN = 112;
        if (requestCode == REQ_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                ToastUtil.showToast(R.string.login_success);
            }
        } else if (requestCode == REQ_FORGET_PASSCODE && resultCode == Activity.RESULT_OK) {
            // Without an online user there is nothing to compare against, so the result is dropped
            // without any message.
            if (NoteServiceClient.getInstance().getOnlineUser() == null) {
                return;
            }
            // A result with no data, or with no result_user_id extra, also does nothing, not even
            // the failure toast.
            if (data != null && data.getStringExtra("result_user_id") != null) {
                String loginedId = NoteServiceClient.getInstance().getOnlineUser().getUserId();
                String userId = data.getStringExtra("result_user_id");
                // Only a login as the same account that is signed in here counts. A different
                // account gets the reset-failure toast, and the passcode is left unchanged.
                if (userId.equals(loginedId)) {
                    //清除口令
                    PasscodeStore.setPasscode("NULL_CODE_VALUE");
                    root.dismissOverlay();
                    Statistics.recordEvent("forget_passcode_success");
                } else {
                    ToastUtil.showToast(R.string.public_passcode_reset_fail);
                }
            }
        }
    }

    private static void startVerifyLogin(Activity activity) {
        final int REQ_FORGET_PASSCODE = 111;//通过登录使解除口令成功
        if (NoteServiceClient.getInstance().isSignIn()) {
            // This check repeats the visibility rule for the delete title. The statistics event
            // below is recorded even when no login screen is started.
            LoginActivity.startFromActivity(activity, "LOGIN_TYPE_VERIFY",
                    REQ_FORGET_PASSCODE);
        }
        Statistics.recordEvent("forget_passcode_click");
    }

    private static void showForgotPasscodeDialog(final Activity activity) {
        final int REQ_LOGIN = 112;
        final OkCancelDialog dialog = new OkCancelDialog(activity);
        dialog.setOkText(activity.getString(R.string.login));
        dialog.setDescription(activity.getString(R.string.public_passcode_login_tips));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches with LOGIN_TYPE_NORMAL and request 112. In handleActivityResult, a
                // successful result for that request only shows the login-success toast.
                LoginActivity.startFromActivity(activity, "LOGIN_TYPE_NORMAL",
                        REQ_LOGIN);
                dialog.dismiss();
            }
        });

        dialog.show();

        Statistics.recordEvent("worry_forget_passcode");
    }

}
