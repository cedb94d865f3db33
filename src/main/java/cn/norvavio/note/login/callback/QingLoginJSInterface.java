/*
 * Exposes methods to JavaScript in a WebView login page through @JavascriptInterface and forwards
 * most of them to a QingLoginCallback. openBrowser and toastMessage act directly: openBrowser uses
 * the callback's Context and toastMessage uses the application instance. The two-argument
 * loginCallback also records an action string in a static field that any code can read back with
 * getCurrentLoginAction. WebView invokes bridge methods on a background thread, so callback
 * implementations receive them off the UI thread.
 */
package cn.norvavio.note.login.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;

public class QingLoginJSInterface {
    /**
     * Static, so shared across every instance; it keeps its previous value when a later
     * loginCallback passes a null or empty action.
     */
    private static String mCurrentLoginAction;

    /**
     * Leaves callback null; checkAppInstall and backToNativeLogin skip their call in that case.
     */
    public QingLoginJSInterface() {

    }

    public QingLoginJSInterface(QingLoginCallback callback) {
        this.callback = callback;
    }

    QingLoginCallback callback;


    public final static String getCurrentLoginAction() {
        return mCurrentLoginAction;
    }

    /**
     * Hands the URL to whatever app handles a browsable VIEW intent; clearing component and
     * selector leaves resolution to the system's intent matching. Any failure, such as no matching
     * app, is swallowed.
     */
    @JavascriptInterface
    public void openBrowser(String url) {
        try {
            if (callback.getContext2() == null) {
                return;
            }
            LogUtil2.error("QingLogin","QingLogin open url:"+url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            callback.getContext2().startActivity(intent);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void scanQRCode() {
        callback.onScanQRCode();
    }

    @JavascriptInterface
    public void loginCallback(String result) {
        // The thread id in the log shows which WebView thread delivered the call.
        LogUtil2.error("QingLogin","QingLogin:"+Thread.currentThread().getId() + ":" + result);
        callback.onLoginCallback(result);
    }

    @JavascriptInterface
    public void loginCallback(String result, String action) {
        LogUtil2.error("QingLogin","QingLogin:"+Thread.currentThread().getId() + ":" + result);
        callback.onLoginCallback(result);
        // Only a non-empty action replaces the stored one; for example loginCallback(r, "")
        // forwards r and leaves the previous action in place.
        if (action != null && action.length() > 0) {
            mCurrentLoginAction = action;
        }
    }

    @JavascriptInterface
    public void loginAnalytics(String identify) {
    }

    @JavascriptInterface
    public void registSuccess() {
        callback.onRegistSuccess();
    }

    @JavascriptInterface
    public void closeWebView() {
        callback.onCloseWebView();
    }

    @JavascriptInterface
    public void checkAppInstall() {
        if (callback != null) {
            callback.onCheckAppInstall();
        }
    }

    @JavascriptInterface
    public void toastMessage(String msg) {
        // Uses the application instance as Context, so the toast does not depend on the callback.
        Context context = AppBase.getInstance();
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void backToNativeLogin(String result) {
        if (callback != null) {
            callback.onBackToNativeLogin(result);
        }
    }
}
