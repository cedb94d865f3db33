/*
 * Lets the login web page's JavaScript bridge hand events to native code and obtain a Context;
 * QingLoginJSInterface forwards its bridge calls here.
 */
package cn.norvavio.note.login.callback;

import android.content.Context;

public interface QingLoginCallback {
    void onScanQRCode();

    void onLoginStateChanged(String loginType);

    Context getContext2();

    void onCloseWebView();

    void onCheckAppInstall();

    /**
     * Receives the raw result string the page passes to loginCallback, unparsed.
     */
    void onLoginCallback(String token_uid);

    void onRegistSuccess();

    void onBackToNative();

    void onBackToNativeLogin(String result);

    void onLoginMessage(String msg);

    void onLoginAction(String action);
}
