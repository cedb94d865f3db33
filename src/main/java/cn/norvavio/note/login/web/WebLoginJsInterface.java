/*
 * Extends the base login JS bridge with a page-callable backToNativeLogin that forwards the error
 * code string unchanged to the callback.
 */
package cn.norvavio.note.login.web;

import android.webkit.JavascriptInterface;

import cn.norvavio.note.login.callback.QingLoginCallback;

public class WebLoginJsInterface extends QingLoginJSInterface {
    public WebLoginJsInterface() {
    }

    public WebLoginJsInterface(QingLoginCallback callback) {
        super(callback);
    }

    @JavascriptInterface
    public void backToNativeLogin(String errorCode) {
        callback.onBackToNativeLogin(errorCode);
    }
}
