/*
 * Full-screen dialog that hosts the web login page and bridges it to a LoginDelegate. onCreate
 * builds a WebView with a JavaScript object named "qing" whose callbacks land in JsCallback.
 * onStart loads the login page, or reloads it after a load error. The page drives the flow through
 * those callbacks, which forward results to the delegate and close the dialog, while the native
 * side answers the page by posting javascript: URLs that call appJs_ functions. Three flags carry
 * state between callbacks: pendingBack turns the next back press into a page-side back, verifyFlag
 * is passed along with a login token, and reloadOnStart marks a failed load.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.login.callback.QingLoginCallback;
import cn.norvavio.note.login.miui.MiuiCompat;
import cn.norvavio.note.login.state.LoginState;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginDialog extends Dialog {
    private static final String TAG = WebLoginDialog.class.getSimpleName();
    View rootView;
    View progressBar;
    WebView webView;
    Activity activity;
    String loginUrl;

    LoginDelegate loginListener;
    boolean pendingBack;
    boolean verifyFlag;
    boolean reloadOnStart;

    public WebLoginDialog(Activity context, LoginDelegate listener) {
        super(context, R.style.Dialog_Fullscreen_StatusBar_push_animations);
        activity = context;
        this.loginListener = listener;
    }

    private void setupWebView(WebView webView) {
        WebViewHelper.initWebView(webView);
        webView.setWebChromeClient(new LoginChromeClient());
        webView.setWebViewClient(new LoginWebViewClient());
        // JsCallback is an inner class, so page calls act directly on this dialog's fields and
        // delegate.
        webView.addJavascriptInterface(new WebLoginJsInterface(new JsCallback()), "qing");
        webView.requestFocus();
        // The cache is cleared each time the views are built, so cached resources are not reused
        // across dialogs.
        webView.clearCache(true);
    }

    private void closeTpLogin(final String errorCode) {
        // Bridge callbacks arrive on a background thread, so the script call is posted to the
        // WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:appJs_closeTPLogin('" + errorCode + "')");
            }
        });
    }

    private void supportTpLogin(final String errorCode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:appJs_supportTPLogin('" + errorCode + "')");
            }
        });
    }

    /**
     * Returns true when it handled the back, trying a pending page-side back first and then
     * history navigation. A blank or about:blank page, or an empty history, returns false so the
     * caller closes the dialog.
     */
    private boolean goBackIfPossible() {
        if (handlePendingBack()) {
            return true;
        } else {
            String url = webView.getUrl();
            if (TextUtils.isEmpty(url) || url.equals("about:blank")) {
                return false;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        }
    }

    private void hideKeyboardAndClose() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodHelper.hideSoftInput(rootView);
                closeDialog(true);
            }
        });
    }

    private boolean handlePendingBack() {
        // A pending back is consumed by a single press, which asks the page to go back through
        // appJs_back instead of navigating the WebView.
        if (pendingBack) {
            callJsBack();
            pendingBack = false;
            return true;
        }
        return false;
    }

    private String buildLoginUrl() {
        // A type left in LoginState.currentLoginType is used as the URL once and then cleared, so
        // the next build falls back to the manager's URLs.
        if (!TextUtils.isEmpty(LoginState.currentLoginType)) {
            loginUrl = LoginState.currentLoginType;
            LoginState.currentLoginType = null;
        } else if (TextUtils.isEmpty(loginUrl)) {
            loginUrl = WebLoginManager2.getInstance().getLoginUrl();
            String addedUrl = WebLoginManager2.getInstance().getDefaultUrl();
            if (!TextUtils.isEmpty(addedUrl)) {
                // The default parameters are appended with '&': a login URL L and a default string
                // d give L&d, and an empty default leaves L unchanged.
                loginUrl = loginUrl + "&" + addedUrl;
            }
        }
        return loginUrl;
    }

    private void callJsBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:appJs_back()");
            }
        });
    }

    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_login_webview_dialog, null);
        progressBar = rootView.findViewById(R.id.home_roaming_login_progressBar);
        webView = (WebView) rootView.findViewById(R.id.home_roaming_login_webview);
        setupWebView(webView);

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back view hides the soft keyboard before closing, unlike the system back in
                // onBackPressed.
                if (!handlePendingBack()) {
                    if (!goBackIfPossible()) {
                        hideKeyboardAndClose();
                    }
                }
            }
        });
    }

    private void setupWindow() {
        // With an immersive status bar on KitKat or later, the fullscreen and translucent-status
        // flags are cleared. In every case the keyboard starts hidden and the window resizes for
        // it.
        if (DisplayUtil.isImmersiveStatusBar(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);     //取消全屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void reloadIfNeeded() {
        String url = webView.getUrl();
        // A blank WebView, as on first start, gets the login page. Otherwise the current page
        // stays and is reloaded only after a load error.
        if (TextUtils.isEmpty(url) || url.equals("about:blank")) {
            loadLoginPage();
        } else {
            if (reloadOnStart) {
                reloadOnStart = false;
                webView.reload();
            }
        }
    }

    private void loadLoginPage() {
        reloadOnStart = false;
        loginUrl = null;
        String url = buildLoginUrl();
        // Cookies are synced for the URL before each load, here and in loadUrl.
        WebViewHelper.syncCookie(url);
        webView.loadUrl(url);
    }

    public void goWebsiteOauthLogin() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:appJs_goWebsiteOauthLogin()");
            }
        });
    }

    public void loadUrl(String url) {
        WebViewHelper.syncCookie(url);
        webView.loadUrl(url);
    }

    public void oauthVerifyCallback(final String errorCode, final String ssid) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:appJs_oauthVerifyCallback('" + errorCode + "','" + ssid + "')");
            }
        });
    }

    /**
     * Dismisses the dialog and resets the WebView on the UI thread. cb true also clears the
     * delegate's loading state; false is used when a login result has been handed to the delegate,
     * which keeps its loading state. Does nothing when activity is null.
     */
    public void closeDialog(final boolean cb) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    WebViewHelper.resetWebView(webView);
                    if (cb) {
                        loginListener.setLoading(false);
                    }
                }
            });
        }
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVerifyFlag(boolean b) {
        verifyFlag = b;
    }

    @Override
    public void onBackPressed() {
        if (!goBackIfPossible()) {
            closeDialog(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        MiuiCompat.initHasNavBar(getContext());
        // When MiuiCompat reports an API 23 navigation bar, the root view is wrapped before
        // setContentView, so the wrapper rather than the inflated page becomes the content.
        // Otherwise SoftInputAdjuster is attached to the window instead.
        boolean hasNavBar = MiuiCompat.isApi23WithNavBar();
        if (hasNavBar) {
            rootView = MiuiCompat.wrapForFitSystemWindows(rootView);
        }
        setupWindow();
        setContentView(rootView);
        LoginWebHelper.setSecureFlag(getWindow());
        if (!hasNavBar) {
            SoftInputAdjuster.attach(getWindow());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a dialog shown again after a failed load retries it.
        reloadIfNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Unlike AccountChooserDialog, this signed-in check goes through NoteServiceClient.
        if (hasFocus && NoteServiceClient.getInstance().isSignIn()) {
            activity.finish();
        }
    }

    private class JsCallback implements QingLoginCallback {

        @Override
        public Context getContext2() {
            return activity;
        }

        @Override
        public void onRegistSuccess() {
            Log.d(TAG, "registSuccess() called");
            // The next back press is routed to the page instead of to the WebView history.
            pendingBack = true;
        }

        @Override
        public void onLoginStateChanged(String jsonStr) {
            Log.d(TAG, "oauthVerify() called with: jsonStr = [" + jsonStr + "]");
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // optString yields an empty type when the key is missing, and text that is not
                // JSON falls back to the website OAuth login on the page.
                loginListener.startVerifyLogin(jsonObject.optString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
                goWebsiteOauthLogin();
            }
        }

        @Override
        public void onLoginCallback(final String data) {
            Log.d(TAG, "callback() called with: data = [" + data + "]");
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The data goes to the delegate first, and the dialog then closes with cb
                        // false so the delegate manages its own loading state.
                        loginListener.login(data);
                        closeDialog(false);
                    }
                });
            }
        }

        @Override
        public void onCloseWebView() {
            Log.d(TAG, "closeWebView() called");
            // cancel dismisses without going through closeDialog, so the WebView is not reset and
            // setLoading is not called.
            cancel();
        }

        @Override
        public void onLoginMessage(String ssid) {
            Log.d(TAG, "verifyCallback() called");
            // verifyFlag is whatever setVerifyFlag last set, and false by default.
            loginListener.handleLoginToken(verifyFlag, ssid);
            closeDialog(false);
        }

        @Override
        public void onCheckAppInstall() {
            Log.d(TAG, "checkAppInstall() called");
            // The page receives "xiaomi" when LoginWebHelper.xiaomiInstalled is set, and an empty
            // string otherwise.
            String errCodeStr = "";

            if (LoginWebHelper.xiaomiInstalled) {
                errCodeStr += "xiaomi";
            }

            closeTpLogin(errCodeStr);
        }

        @Override
        public void onLoginAction(String type) {
            Log.d(TAG, "oauthLogin() called with: jsonStr = [" + type + "]");
            try {
                JSONObject jsonObject = new JSONObject(type);

                // Logins started from the page pass isCnLogin true, while the native buttons pass
                // false.
                loginListener.loginWithThirdParty(jsonObject.optString("type"), true);
            } catch (JSONException e) {
                e.printStackTrace();
                //访问不到json字串则认为是访问的普通连接,按原流程处理
                goWebsiteOauthLogin();
            }
        }


        @Override
        public void onBackToNative() {
            Log.d(TAG, "checkAppSupport() called");
            // Always answers with an empty error code.
            supportTpLogin("");
        }

        @Override
        public void onBackToNativeLogin(String errorCode) {
            Log.d(TAG, "backToNativeLogin() called with: errorcode = [" + errorCode + "]");
            if (errorCode != null) {
                try {
                    if (errorCode.length() > 0) {
                        JSONObject json = new JSONObject(errorCode);
                        // For example, {"errorcode":"5"} shows the timeout toast and
                        // {"errorcode":""} does not. A missing key or non-JSON text throws and is
                        // only logged. The dialog closes in every case.
                        if (!json.get("errorcode").equals("")) {
                            ToastUtil.showToast(R.string.public_network_timeout);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 调用web登录要求回退
            closeDialog(true);
        }

        @Override
        public void onScanQRCode() {
            // Only logged; no QR scan is started.
            Log.d(TAG, "scanQRCode() called");
        }
    }

    private class LoginWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressVisible(true);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Marks the page for a reload on the next onStart.
            reloadOnStart = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient behaviour cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        private boolean handleUrl(WebView webView, String url) {
            // Returning true keeps the WebView from loading the URL itself. mailto links go to a
            // send intent, and a failure such as no matching app is silently ignored.
            if (url.startsWith("mailto:")) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    webView.getContext().startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            } else if (url.equals("http://office.example/pc.install/")
                    || url.equals("https://office.example/pc.install/")) {
                //桌面端下载页面交给外部浏览器打开
                Intent webIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                activity.startActivity(webIntent);
                return true;
            }
            // Any other URL loads in the WebView as usual.
            return false;
        }
    }

    private class LoginChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The WebView is revealed and the spinner hidden only once progress reaches 100.
            if (progress >= 100) {
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                setProgressVisible(false);
            }
            super.onProgressChanged(view, progress);
        }
    }
}
