/*
 * Dispatches a login request to the helper for the named platform and relays activity results to
 * the helpers that need them. Apart from WeChat in login, each call creates a fresh helper and
 * replaces the previous one, so activity results go to the most recent attempt's helper. login
 * sets each helper's isQingLogin flag itself and also handles "wechat". loginWithFlag passes the
 * caller's flag through and has no WeChat branch. A platform name a method does not know is
 * reported as onNotInstalled.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.app.Activity;
import android.content.Intent;

import cn.norvavio.note.login.third.google.GoogleSignInHelper;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;

public class ThirdPartyLoginManager {
    private GoogleSignInHelper googleLogin;
    private WeChatLoginHelper wechatLogin;
    private SinaLoginHelper sinaLogin;
    private QqLoginHelper qqLogin;
    private XiaomiLoginHelper xiaomiLogin;


    /**
     * Each existing Sina, QQ and Google helper receives every result; the Xiaomi and WeChat
     * helpers are not given results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sinaLogin != null) {
            sinaLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (qqLogin != null) {
            qqLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (googleLogin != null) {
            googleLogin.handleActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Passes isQingLogin false to every helper except QQ, which gets true.
     */
    public void login(Activity activity,final String platform, final ThirdPartyLoginListener loginListener) {
        if ("sina".equals(platform)) {
            sinaLogin = new SinaLoginHelper();
            sinaLogin.login(activity, loginListener, false);
        } else if ("xiaomi".equals(platform)) {
            xiaomiLogin = new XiaomiLoginHelper();
            xiaomiLogin.login(activity, loginListener, false);
        } else if ("qq".equals(platform)) {
            qqLogin = new QqLoginHelper();
            qqLogin.login(activity, loginListener, true);
        } else if ("wechat".equals(platform)) {
            // The WeChat helper is kept across calls, while the others are recreated each time.
            if (wechatLogin == null) {
                wechatLogin = new WeChatLoginHelper();
            }

            wechatLogin.login(activity, loginListener, false);
        }else if("google".equals(platform)){
            googleLogin = new GoogleSignInHelper();
            googleLogin.signIn(activity, loginListener, false);
        } else {
            // Unknown platforms, and null, fall through to onNotInstalled when a listener is
            // given.
            if (loginListener != null) {
                loginListener.onNotInstalled();
            }
        }

    }

    /**
     * Used by ThirdPartyLoginController; "wechat" lands in the final else and is reported as
     * onNotInstalled.
     */
    public void loginWithFlag(Activity activity,final String platform, final ThirdPartyLoginListener loginListener, boolean isQingLogin) {
        if ("sina".equals(platform)) {
            sinaLogin = new SinaLoginHelper();
            sinaLogin.login(activity, loginListener, isQingLogin);
        } else if ("xiaomi".equals(platform)) {
            xiaomiLogin = new XiaomiLoginHelper();
            xiaomiLogin.login(activity, loginListener, isQingLogin);
        } else if ("qq".equals(platform)) {
            qqLogin = new QqLoginHelper();
            qqLogin.login(activity, loginListener, isQingLogin);
        }else if("google".equals(platform)){
            googleLogin = new GoogleSignInHelper();
            googleLogin.signIn(activity, loginListener, isQingLogin);
        } else {
            if (loginListener != null) {
                loginListener.onNotInstalled();
            }
        }

    }
}
