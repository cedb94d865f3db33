/*
 * Thin holder of a LoginDelegate, which is always a WebLoginPresenter. It forwards login calls to
 * the delegate until release nulls it, after which every forwarding method does nothing. It also
 * offers static window and support helpers.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class LoginWebHelper {

    private LoginDelegate loginDelegate;
    /**
     * Read by WebLoginDialog to report an installed app back to the login page.
     */
    public static boolean xiaomiInstalled;

    public LoginWebHelper(Activity activity, LoginOptions options) {
        loginDelegate = createDelegate(activity, options);
    }

    public static LoginDelegate createDelegate(Activity activity, LoginOptions options) {
        return new WebLoginPresenter(activity, options);
    }

    public static void setSecureFlag(Window window) {
        if (window != null) {
            // 禁止截屏
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static boolean isSupported() {
        return true;
    }

    public void release() {
        // The WebLoginManager singleton is cleared even when the delegate was already released.
        WebLoginManager.clearInstance();
        if (loginDelegate != null) {
            loginDelegate.release();
            loginDelegate = null;
        }
    }

    public void loginWithUrl(String type, boolean isCnLogin) {
        if (loginDelegate != null) {
            loginDelegate.loginWithThirdParty(type, isCnLogin);
        }
    }

    public void pause() {
        if (loginDelegate != null) {
            loginDelegate.startAccountLogin();
        }
    }
}
