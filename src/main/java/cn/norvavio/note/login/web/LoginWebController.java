/*
 * Controls one lazily created WebLoginDialog for web login: openUrl and openGuidePage show it and
 * load a URL, while the OAuth, progress and close calls reach it only when it exists. ensureDialog
 * builds the dialog on first use, and a dismiss listener drops the reference so the next open
 * builds a fresh one. A synchronized map holds string extras that callers share through putExtra
 * and getExtra.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.login.LoginUrlBuilder;

public class LoginWebController implements LoginWebBridge {
	WebLoginDialog loginDialog;
	Activity activity;
	LoginDelegate listener;
	
	public Map<String, String> extras = new HashMap<String, String>();
	
	public LoginWebController(Activity act, LoginDelegate listener) {
		// Replaces the plain map with a synchronized wrapper, so puts and gets from different
		// threads are serialized.
		extras = Collections.synchronizedMap(extras);
		
		this.activity = act;
		this.listener = listener;
	}
	
	private void showDialog(String url, boolean isCreate) {
		// While the dialog is alive, each ensureDialog call returns the same instance, so the
		// verify flag is set before show and loadUrl.
		ensureDialog().setVerifyFlag(isCreate);
		ensureDialog().show();
		ensureDialog().loadUrl(url);
	}
	
	private WebLoginDialog ensureDialog() {
		if (loginDialog == null) {
			loginDialog = new WebLoginDialog(activity, listener);
			loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					loginDialog = null;					
				}
			});
		}
		return loginDialog;
	}

	@Override
	public String getExtra(String key) {
		return extras.get(key);
	}

	@Override
	public void requestClose() {
		this.close();		
	}

	@Override
	public void putExtra(String key, String value) {
		extras.put(key, value);		
	}

	@Override
	public void openUrl(final String url, final boolean isCreate) {
		showDialog(url, isCreate);		
	}

	@Override
	public void close() {
		if (loginDialog != null){
			loginDialog.dismiss();
			// Clears the reference right away instead of leaving it only to the dismiss listener.
			loginDialog = null;	
		}
		
	}

	@Override
	public void oauthVerifyCallback(final String userId, final String userName) {
		if (loginDialog != null) {
			loginDialog.oauthVerifyCallback(userId, userName);
		}
	}

	@Override
	public void goWebsiteOauthLogin() {
		if (loginDialog != null) {
			loginDialog.goWebsiteOauthLogin();
		}		
	}

	@Override
	public void setProgressVisible(boolean show) {
		if(loginDialog != null){
			loginDialog.setProgressVisible(show);
		}
	}

	@Override
	public void openGuidePage(Context context, String guideUrl) {
		// Adds the account server base to the relative guide path before LoginUrlBuilder builds
		// the login URL. The guide page opens with the verify flag false.
		String completeGuideUrl = LoginUrlBuilder.buildLoginUrl(context, ServerConfig.accountServer + guideUrl);
		showDialog(completeGuideUrl, false);
	}
}
