/*
 * Exposes native callbacks to JavaScript in a login WebView and forwards most calls to a
 * QingLoginCallback. Android calls @JavascriptInterface methods on a background thread, so the
 * callback receives them off the UI thread. openBrowser only passes http and https links to the
 * system viewer, and it drops any failure. Most methods use the callback without a null check.
 */
package cn.norvavio.note.login.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import cn.norvavio.note.login.callback.QingLoginCallback;

public class QingLoginJSInterface {
    /**
     * Target for every forwarded call; set only by the one-argument constructor.
     */
    QingLoginCallback callback;

    /**
     * Leaves callback null; only checkAppInstall and checkAppSupport check for that.
     */
    public QingLoginJSInterface () {

    }

    public QingLoginJSInterface (QingLoginCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void loginCallback(String eventJson) {
        callback.onLoginCallback(eventJson);
    }

    /**
     * className is ignored; the JSON goes to the same handler as the one-argument form.
     */
    @JavascriptInterface
    public void loginCallback(String className, String eventJson) {
        callback.onLoginCallback(eventJson);
    }

    @JavascriptInterface
    public void registSuccess(){
        callback.onRegistSuccess();
    }

    @JavascriptInterface
    public void verifyCallback(String eventJson) {
        callback.onLoginMessage(eventJson);
    }

    @JavascriptInterface
    public void showToast(final String msg){

    }

    @JavascriptInterface
    public void closeWebView(){
        callback.onCloseWebView();
    }

    @JavascriptInterface
    public void oauthLogin(String type) {
        callback.onLoginAction(type);
    }

    /**
     * Does nothing when no callback is set.
     */
    @JavascriptInterface
    public void checkAppInstall() {
        if (callback != null) {
            callback.onCheckAppInstall();
        }
    }

    @JavascriptInterface
    public void checkAppSupport() {
        if (callback != null) {
            callback.onBackToNative();
        }
    }

    @JavascriptInterface
    public void scanQRCode() {//扫码登录接口
        callback.onScanQRCode();
    }

    @JavascriptInterface
    public void loginAnalytics(final String sourcekey){

    }

    /**
     * Opens url in an external app, but only for an http or https scheme; other schemes and a
     * missing context return at once.
     */
    @JavascriptInterface
    public void openBrowser(final String url){
        try {
            if (callback.getContext2() == null) {
                return;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // The scheme comparison ignores case, so "HTTPS" is accepted.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return;
            }
            // With the browsable category and the component and selector cleared, the system
            // resolves the link from its data alone.
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setComponent(null);
            it.setSelector(null);
            callback.getContext2().startActivity(it);
        } catch(Exception e) {
        }


    }

    /**
     * Reports the type as a state change, not as a login action.
     */
    @JavascriptInterface
    public void oauthVerify(String type) {
        callback.onLoginStateChanged(type);
    }
}
