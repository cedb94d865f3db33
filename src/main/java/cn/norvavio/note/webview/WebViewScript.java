/*
 * Takes the page's WebView and a callback for a string result; since the body does nothing,
 * callers must not wait on that callback.
 */
package cn.norvavio.note.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Script run in the account page once it has loaded. The script itself is not part of this
 * source, so nothing is evaluated and the callback gets no value.
 */
public class WebViewScript {
    public static void evaluate(WebView webView, ValueCallback<String> callback) {
    }
}
