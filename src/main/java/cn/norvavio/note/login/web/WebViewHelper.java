/*
 * Static helpers that prepare WebViews for the login pages. initWebView turns on focus-on-touch,
 * JavaScript and storage, applies branches for each API level and tags the user agent.
 * resetWebView stops and clears a view, then loads a blank page. syncCookie copies the stored user
 * agent string into a cookie for a link's scheme and host.
 */
package cn.norvavio.note.login.web;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {
	private static String wpsUserAgent;
	
	public static synchronized String getUserAgent(){
		TextUtils.isEmpty(wpsUserAgent);
		return wpsUserAgent;
	}
	private static void configureSettings(WebSettings settings) {
		
	}
	public static void resetWebView(WebView webView) {
		if (webView != null) {
			webView.stopLoading();
			webView.clearFormData();
			webView.clearHistory();
			webView.clearSslPreferences();
			webView.clearMatches();
			webView.loadUrl("about:blank");
		}
	}
	
	public static void syncCookie(String link){
		String userAgent = getUserAgent();
		try{
			// Does nothing when the user agent is null or empty. Any parse or cookie failure is
			// swallowed.
			if(!TextUtils.isEmpty(userAgent)){
				
				Uri uri = Uri.parse(link);
				Uri.Builder builder = new Uri.Builder();
				builder.scheme(uri.getScheme()).authority(uri.getAuthority());
				Uri domain = builder.build();
				
				CookieManager cm = CookieManager.getInstance();
				cm.setCookie(domain.toString(), "wpsua=" + userAgent);
				
			}
		}catch(Exception e){
			
		}
	}
	
	public static WebView initWebView(WebView v) {
		v.setHorizontalScrollBarEnabled(false);
		v.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if ((action == MotionEvent.ACTION_DOWN)
						|| (action == MotionEvent.ACTION_UP)) {
					// Requests focus on press and release so the page's input fields can receive
					// the keyboard. Returning false lets the WebView still handle the touch
					// itself.
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});
		
		WebSettings settings = v.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setSaveFormData(true);
		settings.setAllowFileAccess(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// API 18 and below use the older TextSize enum. Newer levels fix text zoom at 100 percent
		// so system font scaling does not resize the page.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			settings.setTextSize(WebSettings.TextSize.NORMAL);
		} else {
			settings.setTextZoom(100);
		}

		settings.setDatabaseEnabled(Build.VERSION.SDK_INT < 16 ? false : true);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			v.setInitialScale(150);
		}

		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop, compatibility mode lets an HTTPS page load some HTTP subresources
			// instead of blocking all of them.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		String ua = settings.getUserAgentString();
		// The contains check stops the tag from being appended twice when the same WebView is
		// initialized again.
		if(!ua.contains("WpsMoffice")){
			settings.setUserAgentString(ua + " WpsMoffice/");
		}
		
		configureSettings(settings);
		return v;
	}
}
