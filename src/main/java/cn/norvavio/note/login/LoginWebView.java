/*
 * Shows the web login page and bridges it to native login. initView registers a JavaScript
 * interface named "qing" whose calls arrive at WebLoginCallback. An auth result from the page is
 * sent to NoteServiceClient either as a login or as a verification, and the outcome is reported to
 * loginListener. Third-party login requests are handed to ThirdPartyLoginController, and
 * closeTpLogin answers the page by calling its appJs_closeTPLogin function. loadUrl3 records the
 * login type those calls use, so it should run before the page triggers them.
 */
package cn.norvavio.note.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.norvavio.note.R;
import cn.norvavio.note.login.callback.QingLoginCallback;
import cn.norvavio.note.login.callback.QingLoginJSInterface;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.webview.ProgressWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示 Web 登录页面的视图
 */
public class LoginWebView extends ProgressWebView {
	Activity activity;
	
	LoginHandler webHelper = new LoginHandler();
    ThirdPartyLoginController.LoginView loginListener;
    FallbackListener closeListener;
    private String loginType;
    
	public LoginWebView(Context context) {
		super(context);
	}
	
	public LoginWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    // 关闭第三方登录对话框
    private void closeTpLogin(final String result) {
        // Posted to the web view so the JavaScript runs on its thread even when called from the
        // bridge, whose methods run off the UI thread.
        getWebView().post(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl("javascript:appJs_closeTPLogin('"
                        + result + "')");
            }
        });
    }

    public void loadUrl3(String url, String loginType) {
    	super.loadUrl2(url);
    	// loginType is set after loading starts; loginByAuth and onLoginAction read it later.
    	this.loginType = loginType;
    }
	
	@Override
	protected void initView() {
		super.initView();
		// Requires an Activity context; any other context makes this cast throw
		// ClassCastException.
		activity = (Activity) getContext();
        WebLoginCallback callback = new WebLoginCallback();
        QingLoginJSInterface qljsi = new QingLoginJSInterface(callback);
        getWebView().addJavascriptInterface(qljsi, "qing");
        getWebView().requestFocus();
        // Passing true also removes cached disk files, so the page is fetched fresh.
        getWebView().clearCache(true);
	}
	
    public void setListener(ThirdPartyLoginController.LoginView listener) {
        this.loginListener = listener;
    }
    
    public void setSwitch(FallbackListener listener) {
        this.closeListener = listener;
    }
	
    // Web页面登录操作回调
    private class WebLoginCallback implements QingLoginCallback {

        @Override
        public void onRegistSuccess() {
        	webHelper.reset();
        }

        //*** 登录相关 ***//
        @Override
        public void onLoginStateChanged(String msg) {
        }

        @Override
        public Context getContext2() {
            return activity;
        }

        @Override
        public void onLoginCallback(final String result) {
            // Without a listener the auth result is dropped and no request is made.
            if (loginListener == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginListener.isReady();
                }
            });
            // The flow is chosen by the listener's type, not by the loginType field set in
            // loadUrl3: "LOGIN_TYPE_VERIFY" verifies, and anything else logs in.
            if ("LOGIN_TYPE_VERIFY".equals(loginListener.getLoginType())) {
                verifyByAuth(result);
            } else {
                loginByAuth(result);
            }
        }

        private void loginByAuth(String authResult) {
            NoteServiceClient.getInstance().loginByAuthResult(authResult, loginType,
                    new NoteServiceClient.ClientCallbackAdapter<Void>() {

                        @Override
                        public void onSuccess() {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Success is confirmed by checking the client's signed-in
                                    // state; if no user is signed in, the generic login_fail text
                                    // is reported instead.
                                    if (NoteServiceClient.getInstance().isSignIn()) {
                                        loginListener.onDataReceived(NoteServiceClient
                                                .getInstance().getOnlineUser().getUserId());
                                    } else {
                                        loginListener.onLoginFailed(activity.getResources()
                                                .getString(R.string.login_fail));
                                    }
                                }

                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // Reports on the callback's own thread, without posting to the UI
                            // thread as onSuccess does.
                            loginListener.onLoginFailed(activity.getResources().getString(
                                    R.string.login_fail));
                        }
                    });
        }

        private void verifyByAuth(String authResult) {
            // Unlike loginByAuth, no login type is sent; the result arrives through onDeliverData,
            // whose data value is not used.
            NoteServiceClient.getInstance().verifyByAuthResult(authResult, 
                    new NoteServiceClient.ClientCallbackAdapter<String>() {

                        @Override
                        public void onDeliverData(String data) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (NoteServiceClient.getInstance().isSignIn()) {
                                        loginListener.onDataReceived(NoteServiceClient
                                                .getInstance().getOnlineUser().getUserId());
                                    } else {
                                        loginListener.onLoginFailed(activity.getResources()
                                                .getString(R.string.login_fail));
                                    }
                                }

                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            loginListener.onLoginFailed(activity.getResources().getString(
                                    R.string.login_fail));
                        }

                    });
        }

        // 关闭WebView
        @Override
        public void onCloseWebView() {
            if (null != loginListener) {
                loginListener.onCancelled();
            }
        }

        @Override
        public void onCheckAppInstall() {
            String result = "";
            String suc = null;
            // result is always empty here, so str is "" and suc becomes just "wechat", which is
            // then passed to the page.
            String str = (!TextUtils.isEmpty(result)) ? "," : "";
            suc = str + ("wechat");
            closeTpLogin(suc);
        }

        @Override
        public void onLoginMessage(String msg) {
        }

        @Override
        public void onLoginAction(String msg) {
            try {
                // A message whose JSON fails to parse is ignored; a missing "type" field gives the
                // controller an empty string.
                JSONObject json = new JSONObject(msg);
                ThirdPartyLoginController.getInstance().login(activity,
                        json.optString("type"), true, loginType);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onScanQRCode() {
        }

        @Override
        public void onBackToNativeLogin(String msg) {
        	if (closeListener != null) {
        		// Lets the host fall back to the native login when the page asks for it; nothing
        		// happens if no listener was set.
        		closeListener.onRetry();
        	}
        }

        @Override
		public void onBackToNative() {
        	
		}

    }
}
