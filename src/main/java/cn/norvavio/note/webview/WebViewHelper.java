/*
 * Sets up a WebView in one call and tears it down in another. setupWebView applies focus-on-touch
 * handling, scrollbar style and the base WebSettings, then the cookie setup and the
 * API-level-dependent settings, and returns the same instance so the caller can chain it.
 * clearWebView stops loading, wipes the in-memory cache, form data, history and all cookies, then
 * shows a blank page. Both paths create CookieSyncManager before using CookieManager, because on
 * older API levels CookieSyncManager.getInstance fails unless createInstance has already run.
 */
package cn.norvavio.note.webview;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.norvavio.note.base.AppBase;

public class WebViewHelper {

    public static WebView setupWebView(WebView wv){
        wv.setHorizontalScrollBarEnabled(false);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Gives the view focus on finger down and up if it lacks it; returning false means the
        // touch still reaches the WebView's own scrolling and click handling.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        WebSettings settings = wv.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);

        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSaveFormData(true);

        settings.setAllowFileAccess(true);

        // 打开页面时， 自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        setupWebViewCookie(wv);

        setupCompatibleSDK(wv, settings);

        configureSettings(settings);

        return wv;
    }

    /**
     * Below API 21 the sync goes through CookieSyncManager, which createInstance must set up
     * first. From 21 on it uses CookieManager.flush instead. Third-party cookies are enabled per
     * WebView, and only from 21, where that method exists.
     */
    private static void setupWebViewCookie(WebView wv) {
        CookieSyncManager.createInstance(AppBase.getInstance());
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }

        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        }
    }

    /**
     * Text size is fixed at 100 percent: setTextZoom exists from API 14, so API 13 and below use
     * the older TextSize enum instead.
     */
    private static void setupCompatibleSDK(WebView wv, WebSettings settings) {
        if (Build.VERSION.SDK_INT <= 13) {
            settings.setTextSize(WebSettings.TextSize.NORMAL);
        } else {
            settings.setTextZoom(100);
        }

        // The database storage setting is turned on only from API 16; on older levels it is
        // switched off.
        settings.setDatabaseEnabled(Build.VERSION.SDK_INT >= 16);

        if (Build.VERSION.SDK_INT <= 9) {
            wv.setInitialScale(150);
        }

        // Android 5.0以上开启
        // 允许HTTPS页面混合加载HTTP图片、媒体等资源(兼容模式)
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed-content mode exists only from API 21; compatibility mode lets HTTPS pages load
            // some HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.getUserAgentString();
    }

    private static void configureSettings(WebSettings settings) {
    }

    /**
     * A null WebView is ignored, and any exception during teardown is printed and swallowed, so
     * this method never throws. The clearCache(false) call drops only the in-memory cache and
     * keeps disk files.
     */
    public static void clearWebView(Context ctx, WebView mWebView) {
        if (mWebView != null) {
            try {
                mWebView.stopLoading();
                mWebView.clearCache(false);
                mWebView.clearFormData();
                mWebView.clearHistory();
                mWebView.clearSslPreferences();
                mWebView.clearMatches();
                CookieSyncManager mCookieSyncManager = CookieSyncManager.createInstance(ctx);
                CookieManager mCookieManager = CookieManager.getInstance();
                if (mCookieManager != null) {
                    mCookieManager.setAcceptCookie(true);
                    // Session cookies are removed first, then all cookies, and sync writes the
                    // removal to storage.
                    mCookieManager.removeSessionCookie();
                    mCookieManager.removeAllCookie();
                    mCookieSyncManager.sync();
                }
                // Loading a blank page last replaces whatever is still displayed once the history
                // is gone.
                mWebView.loadUrl("about:blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
