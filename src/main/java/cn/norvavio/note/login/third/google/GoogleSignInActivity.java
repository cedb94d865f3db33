/*
 * Activity that runs one Google sign-in. onCreate shows a progress layout and starts a
 * GoogleSignInManager. The picker's result comes back through onActivityResult, and every callback
 * outcome finishes the activity. On success the account is saved and returned as extra_account
 * with RESULT_OK. On cancel or error no result is set, so the caller receives RESULT_CANCELED.
 */
package cn.norvavio.note.login.third.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.util.ToastUtil;

public class GoogleSignInActivity extends BaseActivity {

    GoogleSignInManager signInManager;
    GoogleSignInCallback resultCallback = new GoogleSignInCallback() {

        @Override
        public void onSignInSuccess(String account, String accessToken) {
            GoogleAccountStore.saveAccount(account);

            Intent intent = new Intent();
            intent.putExtra("extra_account", account);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }

        @Override
        public void onSignInCancelled() {
            finish();
        }

        @Override
        public void onSignInError(String errorStr) {
            ToastUtil.showToast(R.string.login_fail);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding is required because the manager launched the picker from this activity.
        // Without it no callback would fire and the activity would stay open.
        signInManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_material_circle_progress_layout);

        signInManager = new GoogleSignInManager();
        signInManager.connect(this, resultCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Disconnecting clears the manager's callback, so sign-in results that arrive after
        // destruction are dropped.
        signInManager.disconnect();
    }
}
