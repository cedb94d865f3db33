/*
 * Hosts the login screen and swaps between two login fragments inside R.id.container. onCreate
 * builds both fragments up front with one shared argument bundle carrying the login type. It then
 * shows the newer one when Environment2.isCnLoginEnabled() is true and the other one otherwise,
 * and later swaps go through the LoginViewSwitcher methods. Activity results are forwarded to the
 * web and third-party login helpers, which are released again in onDestroy.
 */
package cn.norvavio.note.login;

import android.app.Activity;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;
import cn.norvavio.note.login.web.LoginNewCnFragment;
import cn.norvavio.note.login.web.WebLoginManager;

/**
 * 提供登录功能的 Activity.
 */
public class LoginActivity extends BaseActivity implements LoginViewSwitcher {

    /**
     * Starts the screen for a result, storing the given login type under the "type" extra that
     * onCreate reads back.
     */
    public static void startFromActivity(Activity activity, String type, int requestCode) {
        Intent starter = new Intent(activity, LoginActivity.class);
        starter.putExtra("type", type);
        activity.startActivityForResult(starter, requestCode);
    }

    public static void start(Activity activity, int requestCode) {
        startFromActivity(activity, "LOGIN_TYPE_NORMAL", requestCode);
    }

    /**
     * No "type" extra is set here, so onCreate falls back to "LOGIN_TYPE_NORMAL".
     */
    public static void startFromFragment(Fragment fragment, int requestCode) {
        Intent starter = new Intent(fragment.getContext(), LoginActivity.class);
        fragment.startActivityForResult(starter, requestCode);
    }

    private EnLoginFragment loginFragment;
    private BaseLoginFragment newLoginFragment;
    private String loginType;

    @Override
    public boolean isOverlayShown() {
        return super.isOverlayShown();
    }

    @Override
    public void showPrimaryFragment() {
        // Both fragments are created once in onCreate, so these swaps reuse the same instances and
        // need onCreate to have run first.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        transaction.replace(R.id.container, loginFragment);
        transaction.commit();
    }

    @Override
    public void showSecondaryFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.card_flip_right_in,
                R.animator.card_flip_right_out);
        transaction.replace(R.id.container, newLoginFragment);
        transaction.commit();
    }

    @Override
    public View getCurrentFocus() {
        return super.getCurrentFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to both the web login manager and the third-party controller,
        // whatever its request code.
        WebLoginManager.dispatchActivityResult(requestCode, resultCode, data);
        ThirdPartyLoginController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes to whichever fragment is visible; whenever the newer fragment is not visible,
        // loginFragment handles it.
        BaseLoginFragment fragment = (newLoginFragment.isVisible() ? newLoginFragment : loginFragment);
        fragment.handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        loginType = getIntent().getStringExtra("type");
        // A missing or empty type, as from startFromFragment, means a normal login.
        if (TextUtils.isEmpty(loginType)) {
            loginType = "LOGIN_TYPE_NORMAL";
        }
        // The same bundle is set on both fragments, so they always see the same login type.
        Bundle args = new Bundle();
        args.putString("type", loginType);
        loginFragment = new EnLoginFragment();
        loginFragment.setArguments(args);
        newLoginFragment = new LoginNewCnFragment();
        newLoginFragment.setArguments(args);
        boolean useNew = Environment2.isCnLoginEnabled();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, useNew ? newLoginFragment : loginFragment)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this screen from the shared third-party controller and clears the web login
        // manager's instance.
        ThirdPartyLoginController.getInstance().detachView();
        WebLoginManager.clearInstance();
    }

    @Override
    protected boolean shouldSkipPasscode() {
        // Only the verify flow skips the passcode check; a normal login does not.
        return "LOGIN_TYPE_VERIFY".equals(loginType);
    }

}
