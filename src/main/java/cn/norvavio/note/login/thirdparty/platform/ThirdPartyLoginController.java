/*
 * Coordinates third-party sign-in for an attached LoginView: it starts the platform login, turns
 * the platform token into either a server login or a server verification, and reports each outcome
 * back to the view. It is a process-wide singleton whose view is set by attachView and cleared by
 * detachView. Each callback that uses the view takes the class lock and checks it for null, so
 * results arriving after detach are dropped. WeChat is started here directly with a SendAuth
 * request. Other platforms go through ThirdPartyLoginManager, whose token callback feeds
 * loginOrVerify, which posts to EventCenter and chooses verify or login from view.getLoginType().
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.app.Activity;
import android.content.Intent;

import app.util.FileUtil;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ThirdPartyLoginController {
    /**
     * Eagerly created; the private constructor keeps this the single instance.
     */
    private static ThirdPartyLoginController instance = new ThirdPartyLoginController();
    private LoginView view;
    private ThirdPartyLoginManager thirdPartyManager = new ThirdPartyLoginManager();
    /**
     * Saved by login and sent only with the server login request, not with verification.
     */
    private String state;
    /**
     * Time of the last accepted login call, used for a 2000 ms debounce; it is read and written
     * without the lock.
     */
    private long lastClickTime = 0;

    private ThirdPartyLoginController() {

    }

    /**
     * Sends the platform credentials to the account service to sign in; the value saved in state
     * by the last login call goes with it.
     */
    private void loginWithServer(final String platform, final String openid, final String token, final String uid, final String refreshToken) {
        NoteServiceClient.getInstance().loginFromThirdParty(platform, openid, token, uid, refreshToken, false,state,new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // An empty server message is replaced by the login_fail string so the view gets
                // text to show.
                if (FileUtil.isNullOrEmpty(errorMsg)) {
                    errorMsg = AppBase.getInstance().getResources().getString(R.string.login_fail);
                }
                synchronized (ThirdPartyLoginController.class) {
                    if (view != null) {
                        view.onLoginFailed(errorMsg);
                    }

                }
            }

            @Override
            public void onSuccess() {
                // Success work is posted to EventCenter; under the lock it reads the newly online
                // user's id, notifies the view, counts a WeChat login and saves the platform as
                // the login type.
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ThirdPartyLoginController.class) {
                            UserInfo userInfo = NoteServiceClient.getInstance().getOnlineUser();
                            if (view != null) {
                                view.onDataReceived(userInfo.getId());
                            }
                            if ("wechat".equals(platform)) {
                                Statistics.recordEvent("login_by_wechat");
                            }
                            // The platform name is persisted even when no view is attached.
                            PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.LOGIN_TYPE,platform);
                        }
                    }
                });

            }
        });
    }

    public static ThirdPartyLoginController getInstance() {
        return instance;
    }

    /**
     * Checks the credentials against the server without signing in; the delivered string goes to
     * the view as onDataReceived.
     */
    private void verifyWithServer(final String platform, final String openid, final String token, final String uid, final String refreshToken) {
        NoteServiceClient.getInstance().verifyFromThirdParty(platform, openid, token, uid, refreshToken, false, new NoteServiceClient.ClientCallbackAdapter<String>() {
            @Override
            public void onDeliverData(final String data) {
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ThirdPartyLoginController.class) {
                            if (view != null) {
                                view.onDataReceived(data);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (FileUtil.isNullOrEmpty(errorMsg)) {
                    errorMsg = AppBase.getInstance().getResources().getString(R.string.login_fail);
                }
                synchronized (ThirdPartyLoginController.class) {
                    if (view != null) {
                        view.onLoginFailed(errorMsg);
                    }

                }
            }
        });
    }

    /**
     * Callbacks that arrive after this find view null and do nothing.
     */
    public void detachView() {
        synchronized (ThirdPartyLoginController.class) {
            view = null;
        }

    }

    /**
     * Must be called from the host activity's onActivityResult so the manager can forward results
     * to the platform helpers.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (thirdPartyManager != null) {
            thirdPartyManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void login(Activity activity,final String platform, boolean isQingLogin, String state2) {
        // Ignores calls within 2000 ms of the previous accepted one: a tap 1500 ms after the last
        // returns here, and one at 2100 ms proceeds. The timestamp is updated before the view
        // check, so a call with no view also starts a new window.
        if (System.currentTimeMillis() - lastClickTime < 2000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (view == null) {
            return;
        }
        if (activity instanceof PasscodeBaseActivity) {
            PasscodeBaseActivity passcodeBaseActivity = (PasscodeBaseActivity) activity;
            passcodeBaseActivity.markLaunching();
        }
        state = state2;
        // WeChat is handled here rather than in ThirdPartyLoginManager.loginWithFlag, which has no
        // WeChat branch and would report onNotInstalled.
        if ("wechat".equals(platform)) {
            if (view != null) {
                view.isReady();
            }

            activity.getPackageManager();
            IWXAPI api = null;
            try {
                api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
                api.registerApp("YOUR_WECHAT_APP_ID");
                // When the WeChat API is not supported the view gets the install-WeChat message;
                // any exception gets the unsupported-version message instead.
                if (api.isWXAppSupportAPI()) {
                    //发起授权请求
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // The view's login type travels as the request state; the authorization reply
                    // is not received by this method.
                    req.state = view.getLoginType();

                    api.sendReq(req);
                } else {
                    String msg = AppBase.getInstance().getResources().getString(R.string.public_home_please_install_wechat);
                    if (view != null) {
                        view.onLoginFailed(msg);
                    }
                }
            } catch (Exception e) {
                String msg = AppBase.getInstance().getResources().getString(R.string.current_version_cannot_support_wechat);
                view.onLoginFailed(msg);
            }
        } else {
            view.isReady();
            // Bridges the helper's callbacks to the view under the class lock; onNotInstalled
            // becomes onPlatformSelected and onFinished does nothing.
            thirdPartyManager.loginWithFlag(activity, platform, new ThirdPartyLoginListener() {
                @Override
                public void onStart() {
                    synchronized (ThirdPartyLoginController.class) {
                        if (view != null) {
                            view.isReady();
                        }
                    }
                }

                @Override
                public void onTokenReceived(String platform, String token, String uid, String unionid, String refreshToken) {
                    // Arguments shift position: the helper's uid becomes loginOrVerify's openid
                    // and its unionid becomes uid. For QQ that sends the openid as openid and null
                    // as uid.
                    loginOrVerify(platform, uid, token, unionid, refreshToken);
                }

                @Override
                public void onError() {
                    synchronized (ThirdPartyLoginController.class) {
                        if (view != null) {
                            // Passes null, unlike the server error paths, which substitute
                            // login_fail.
                            view.onLoginFailed(null);
                        }

                    }
                }

                @Override
                public void onNotInstalled() {
                    synchronized (ThirdPartyLoginController.class) {
                        if (view != null) {
                            view.onPlatformSelected(platform);
                        }

                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onCancel() {
                    synchronized (ThirdPartyLoginController.class) {
                        if (view != null) {
                            view.onCancelled();
                        }

                    }
                }
            }, isQingLogin);
        }
    }


    public void attachView(LoginView view) {
        synchronized (ThirdPartyLoginController.class) {
            this.view = view;
        }
    }

    /**
     * Lets code outside the controller report a failure to the attached view, if there is one.
     */
    public void notifyLoginError(String msg) {
        synchronized (ThirdPartyLoginController.class) {
            if (view != null) {
                view.onLoginFailed(msg);
            }

        }
    }

    /**
     * Entry point once a platform token is in hand; the view decides whether the server is asked
     * to verify or to sign in.
     */
    public void loginOrVerify(final String platform, final String openid, final String token, final String uid, final String refreshToken) {

        // This check happens before posting. The runnable reads view again under the lock and
        // checks it for null.
        if (view == null) {
            return;
        }
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (ThirdPartyLoginController.class) {
                    if (view == null) {
                        return;
                    }
                    // isReady gates the server call here, while the other calls in this class
                    // ignore its return value; a false reply fails the attempt with login_fail.
                    boolean isReady = view.isReady();
                    if (!isReady) {
                        view.onLoginFailed(AppBase.getInstance().getResources().getString(R.string.login_fail));
                        return;
                    }
                    // Any login type other than LOGIN_TYPE_VERIFY, including null, goes to a full
                    // server login.
                    if ("LOGIN_TYPE_VERIFY".equals(view.getLoginType())) {
                        verifyWithServer(platform, openid, token, uid, refreshToken);
                    } else {
                        loginWithServer(platform, openid, token, uid, refreshToken);
                    }
                }
            }
        });

    }

    /**
     * Tells the attached view the login was cancelled, if one is attached.
     */
    public void cancelLogin() {
        synchronized (ThirdPartyLoginController.class) {
            if (view != null) {
                view.onCancelled();
            }
        }
    }

    /**
     * Callbacks that this controller and TokenFetcher use to drive the login screen.
     */
    public interface LoginView {
        void onDataReceived(String userId);

        boolean isReady();

        void onLoginFailed(String errorMsg);

        void onCancelled();

        /**
         * Called by TokenFetcher, not by this controller.
         */
        void onTokenReceived(String token);

        void onPlatformSelected(String plat);

        String getLoginType();
    }
}
