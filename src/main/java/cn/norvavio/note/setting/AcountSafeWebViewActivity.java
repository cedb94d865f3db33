/*
 * Shows the signed-in user's account-and-security page in a WebView. onCreate stores the user's
 * token as a session cookie, restricts navigation to the account page's scheme and host, exposes a
 * bridge object named "android" to page scripts, and loads the page; it closes at once if no user
 * is online. Loading a page under "/safe/unbind" sets the unbound flag, after which back closes
 * the screen; otherwise back walks the page history or returns to the account page. Results from
 * other screens go to both login helpers, and onDestroy clears the WebView and web storage.
 */
package cn.norvavio.note.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.login.web.WebLoginManager;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;
import cn.norvavio.note.webview.WebViewHelper;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.webview.WebViewScript;

import cn.norvavio.note.model.UserInfo;

import config.UrlConfig;

public class AcountSafeWebViewActivity extends BaseActivity {

    private WebView webView;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Set once an unbind page finishes loading; from then on onBackPressed finishes without
     * looking at WebView history. Nothing in this class sets it back to false.
     */
    protected boolean unbound = false;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the web login manager and the third-party controller with the
        // same request code, so each receiver must ignore codes it did not start.
        WebLoginManager.dispatchActivityResult(requestCode, resultCode, data);
        ThirdPartyLoginController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (unbound) {
            finish();
            return;
        }

        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Checks run in order: an empty URL falls back to history, then the backtomain marker,
        // then whether this is the account page.
        String origUrl = webView.getUrl();
        if (TextUtils.isEmpty(origUrl)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
            return;
        }

        // The marker is matched plain and percent-encoded (%3D is '='), so it is also found inside
        // an encoded query value. History is cleared before reloading so a later back press cannot
        // return to the page that carried the marker.
        if (origUrl.contains("backtomain=true") || origUrl.contains("backtomain%3Dtrue")) {
            webView.clearHistory();
            webView.loadUrl(getString(R.string.safe_acount_link));
        } else if (!(origUrl.equals(getString(R.string.safe_acount_link)) ||
                origUrl.contains(getString(R.string.safe_acount_link)))) {//如果当前页面不是账号与安全，就回退到退到页面
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else { //否则就直接退出
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.acount_safe_web_layout);
        ITheme.applyBackground(findViewById(R.id.root));

        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setTextColor(ITheme.getTxtColor
                (R.color.public_title_color, ITheme.TxtColor.one));

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable
                (R.drawable.public_back, ITheme.FillingColor.ten));
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        // Without an online user there is no token for the cookie, so the screen closes before
        // webView is assigned; onBackPressed and onResume check for that null.
        UserInfo onlineUser = NoteServiceClient.getInstance().getOnlineUser();
        if (onlineUser == null) {
            finish();
            return;
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.acount_safe_page);
        WebViewHelper.setupWebView(webView);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // A fixed address is used when the config gives none, so setCookie always receives a URL.
        String uri = UrlConfig.getCookieUrl();
        if (TextUtils.isEmpty(uri)) {
            uri = "https://account.notes.example";
        }
        // The leading dot in the domain makes the cookie apply to its subdomains, and httponly
        // keeps it out of reach of page scripts.
        String session_cookie = "wps_sid=" + onlineUser.getToken()
                + ";domain=.notes.example;path=/;httponly;";
        cookieManager.setCookie(uri, session_cookie);

        final String url = getString(R.string.safe_acount_link);
        cn.norvavio.note.login.web.WebViewHelper.syncCookie(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load; the script's result is not used.
                WebViewScript.evaluate(view, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
                // After an unbind page loads, waits 500 ms on the main thread, then wipes cache,
                // form data and history and reloads the account page, so back cannot return to the
                // unbind flow.
                if (url.contains("/safe/unbind")) {
                    unbound = true;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.clearCache(true);
                            view.clearFormData();
                            view.clearHistory();
                            view.loadUrl(getString(R.string.safe_acount_link));
                        }
                    }, 500);
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the account site's own pages load here, as every page loaded may call the
                // native bridge.
                Uri home = Uri.parse(getString(R.string.safe_acount_link));
                // A null URL becomes Uri.EMPTY, whose scheme is null, so equalsIgnoreCase returns
                // false and the load is blocked.
                Uri page = url == null ? Uri.EMPTY : Uri.parse(url);
                if (home.getScheme().equalsIgnoreCase(page.getScheme())
                        && home.getHost().equalsIgnoreCase(page.getHost())) {
                    // The default WebViewClient returns false here, which lets the WebView load
                    // the URL itself; returning true drops the load without opening anything.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;
                }
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                // Empty titles are skipped so the header keeps the last non-empty one.
                if (!TextUtils.isEmpty(s)) {
                    titleView.setText(s);
                }
            }
        });

        AccountSafeJavaBridge jsObject = new AccountSafeJavaBridge(
                new AccountSafeBridgeHost(AcountSafeWebViewActivity.this, webView)
        );
        // Registered before loadUrl so the first page can already see the "android" object.
        webView.addJavascriptInterface(jsObject, "android");
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            WebViewHelper.clearWebView(getApplicationContext(), webView);
        }
        try {
            // Deletes web storage for every origin in the app, not just the account site; each
            // cleanup step swallows its own exception so the next one still runs.
            WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
        }
        try {
            webView.destroy();
        } catch (Exception e) {
        }
        try {
            WebLoginManager.clearInstance();
            ThirdPartyLoginController.getInstance().detachView();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView == null) {
            return;
        }
        webView.onResume();
        // Calls the page's global onResume function on each resume; the call runs only inside the
        // page, so nothing here depends on its result.
        String url = "javascript:onResume()";
        webView.loadUrl(url);
    }
}
