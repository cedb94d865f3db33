/*
 * Holds the login screen logic shared by region subclasses, which supply the layout, region code
 * and account-site base URL. The view wires username and password entry, third-party platform
 * buttons and a login web view that is inflated on first use. Credential logins go through
 * NoteServiceClient, and third-party ones go through ThirdPartyLoginController, whose callbacks
 * reach the loginView object attached on every resume. The login type from the arguments decides
 * how a login ends: verify logins finish the activity with a user id, and the others start a
 * SyncLoginHelper. Callback work that touches views is re-posted through EventCenter and checked
 * against getActivity().
 */
package cn.norvavio.note.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.FileUtil;
import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginController;
import cn.norvavio.note.login.thirdparty.platform.TokenFetcher;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.webview.ProgressWebView;

public abstract class BaseLoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Activity cast in onAttach and null again after onDetach, so code that runs late checks it
     * first.
     */
    protected LoginViewSwitcher host;

    /**
     * One of the LOGIN_TYPE_* strings from the arguments, compared in several places to choose
     * verify, normal or not-logged-in behaviour.
     */
    private String loginType;

    private EditText usernameEdit;
    private EditText pwdEdit;

    private View usernameClear;
    private View pwdClear;

    private View loginButton;

    private View loginEmptyView;
    private View thirdLoginGroup;

    private View toolbarShadow;
    /**
     * Null until showWebLogin first inflates the stub, so each web helper checks for null before
     * using it.
     */
    private LoginWebView loginWebView;
    private ProgressBar webProgressBar;
    private TextView webTitle;
    private View webCloseView;
    private ViewStub loginWebViewStub;

    private View overseasSwitchLayout;

    private ScrollView scrollView;

    /**
     * Shown when a login request starts and hidden on error, on cancel or in finishWithUserId. For
     * normal logins it is handed to SyncLoginHelper instead.
     */
    protected View progressLayout;

    /**
     * Set on each view creation so that the first delayed layout check after inflation is dropped
     * and does not toggle the third-party group.
     */
    private boolean skipLayoutChange;

    /**
     * Created by showLoginDialog; handleBack consults it before finishing the activity.
     */
    private SyncLoginHelper dismissHelper;

    public BaseLoginFragment() {
    }

    protected abstract int getLayoutRes();

    protected abstract String getRegion();

    /**
     * Subclasses can return false so that the login button and clear icons stop tracking input.
     */
    protected boolean enableTextWatch() {
        return true;
    }

    protected abstract String getWebBaseUrl();

    /**
     * True only for logins opened to verify credentials, which end with a user id rather than a
     * sync.
     */
    protected final boolean isVerifyType() {
        return "LOGIN_TYPE_VERIFY".equals(loginType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement LoginViewSwitcher, or this cast throws ClassCastException.
        host = (LoginViewSwitcher) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created. Without a type key, the login is
        // treated as normal.
        loginType = getArguments().getString("type", "LOGIN_TYPE_NORMAL");
    }

    /**
     * Hook called in place of a credential login when the region is cn; it does nothing by
     * default.
     */
    protected void onRegionBlocked() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        skipLayoutChange = true;
        View contentView = inflater.inflate(getLayoutRes(), container, false);

        contentView.findViewById(R.id.back).setOnClickListener(this);
        contentView.findViewById(R.id.web_app_close).setOnClickListener(this);
        View forgetPasswordView = contentView.findViewById(R.id.forget_password);
        // Forgot-password, register and the platform buttons are optional in a layout, so each is
        // null-checked. The views looked up without a check must exist, or a NullPointerException
        // follows.
        if (forgetPasswordView != null) {
            forgetPasswordView.setOnClickListener(this);
        }
        View registerView = contentView.findViewById(R.id.register);
        if (registerView != null) {
            registerView.setOnClickListener(this);
        }

        overseasSwitchLayout = contentView.findViewById(R.id.overseas_switch_layout);
        overseasSwitchLayout.setOnClickListener(this);

        View loginWechatView = contentView.findViewById(R.id.login_wechat);
        if (loginWechatView != null)
            loginWechatView.setOnClickListener(this);

        View loginQQView = contentView.findViewById(R.id.login_qq);
        if (loginQQView != null)
            loginQQView.setOnClickListener(this);

        View loginMiView = contentView.findViewById(R.id.login_mi);
        if (loginMiView != null)
            loginMiView.setOnClickListener(this);

        View loginWeiboView = contentView.findViewById(R.id.login_weibo);
        if (loginWeiboView != null)
            loginWeiboView.setOnClickListener(this);

        View loginGooglePlusView = contentView.findViewById(R.id.login_google_plus);
        if (loginGooglePlusView != null)
            loginGooglePlusView.setOnClickListener(this);

        View loginFacebook = contentView.findViewById(R.id.login_facebook);
        if (loginFacebook != null)
            loginFacebook.setOnClickListener(this);

        View loginDropbox = contentView.findViewById(R.id.login_dropbox);
        if (loginDropbox != null)
            loginDropbox.setOnClickListener(this);

        View loginTwitter = contentView.findViewById(R.id.login_twitter);
        if (loginTwitter != null)
            loginTwitter.setOnClickListener(this);


        toolbarShadow = contentView.findViewById(R.id.login_toolbar_shadow);

        usernameEdit = (EditText) contentView.findViewById(R.id.username_edit);
        if (enableTextWatch()) {
            usernameEdit.addTextChangedListener(this);
        }
        usernameClear = contentView.findViewById(R.id.username_clear);
        usernameClear.setOnClickListener(this);
        pwdEdit = (EditText) contentView.findViewById(R.id.pwd_edit);
        if (enableTextWatch()) {
            pwdEdit.addTextChangedListener(this);
        }
        pwdClear = contentView.findViewById(R.id.pwd_clear);
        pwdClear.setOnClickListener(this);
        progressLayout = contentView.findViewById(R.id.circle_progressBar_layout);
        progressLayout.setVisibility(View.GONE);
        loginButton = contentView.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        loginEmptyView = contentView.findViewById(R.id.login_empty_view);

        thirdLoginGroup = contentView.findViewById(R.id.thirdlogin_group);

        webProgressBar = (ProgressBar) contentView.findViewById(R.id.web_app_webview_progressbar);
        webTitle = (TextView) contentView.findViewById(R.id.web_app_title);
        webCloseView = contentView.findViewById(R.id.web_app_close);
        loginWebViewStub = (ViewStub) contentView.findViewById(R.id.login_webview_stub);

        scrollView = (ScrollView) contentView.findViewById(R.id.login_scroll_view);

        // Verify logins show an extra passcode hint.
        if ("LOGIN_TYPE_VERIFY".equals(loginType)) {
            contentView.findViewById(R.id.passcode_tips).setVisibility(View.VISIBLE);
        }

        View view = contentView.findViewById(R.id.login_empty_view);
        // Layout changes of the empty spacer view are used to notice the soft keyboard opening and
        // closing.
        view.addOnLayoutChangeListener(layoutChangeListener);

        return contentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-attached on every resume so that controller results reach this fragment's callbacks.
        ThirdPartyLoginController.getInstance().attachView(loginView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives third-party login progress from ThirdPartyLoginController and from the web view,
     * which gets it as its listener in showWebLogin.
     */
    private ThirdPartyLoginController.LoginView loginView = new ThirdPartyLoginController.LoginView() {
        @Override
        public String getLoginType() {
            return loginType;
        }

        @Override
        public void onDataReceived(final String result) {
            // Result handling is re-posted through EventCenter and abandoned if the fragment has
            // lost its activity by then.
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    DisplayUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    // Verify logins return the received value as the user id; other logins go on
                    // to the sync step.
                    if ("LOGIN_TYPE_VERIFY".equals(loginType)) {
                        finishWithUserId(result);
                    } else {
                        showLoginDialog();
                    }
                }
            });
        }

        @Override
        public void onTokenReceived(String token) {
            // The received token string is handed to showWebLogin as the page address to load.
            showWebLogin(token);
        }

        @Override
        public void onLoginFailed(final String error) {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    DisplayUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    // Failure and cancel both hide the keyboard and the progress layout; failure
                    // also shows the error text as a toast.
                    progressLayout.setVisibility(View.GONE);
                    ToastUtil.showToast(error);
                }
            });
        }

        @Override
        public void onCancelled() {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    DisplayUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public boolean isReady() {
            // Refuses to start while the host shows an overlay. Otherwise it shows the progress
            // layout and returns true.
            if (host != null && host.isOverlayShown()) {
                return false;
            }
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            });
            return true;
        }

        @Override
        public void onPlatformSelected(String platform) {
            // While the web login is open, the page runs its own OAuth step through its JavaScript
            // function instead of a native token fetch.
            if (isWebLoginVisible()) {
                loadOauthPage();
                return;
            }
            // Only these platform names fetch a token; any other name, such as wechat, shows the
            // unknown-error toast.
            if ("xiaomi".equals(platform) || "sina".equals(platform)
                    || "qq".equals(platform) || "facebook".equals(platform)
                    || "twitter".equals(platform) || "dropbox".equals(platform)
                    || "google".equals(platform)) {
                TokenFetcher fetcher = new TokenFetcher();
                fetcher.fetchTokenAsync(this, platform);
            } else { // unknown error
                ToastUtil.showToast(R.string.app_unknownError);
            }
        }

        // Runs the page's OAuth entry point once the web view's message queue reaches it. It does
        // nothing before the web view is inflated.
        private void loadOauthPage() {
            if (loginWebView == null) {
                return;
            }
            loginWebView.post(new Runnable() {
                @Override
                public void run() {
                    loginWebView.loadUrl3("javascript:appJs_goWebsiteOauthLogin()", getRegion());
                }
            });
        }
    };

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (getActivity() == null) {
                return;
            }
            if (isWebLoginVisible()) {
                return;
            }
            // The group becomes INVISIBLE at once, keeping its space, and the delayed pass below
            // settles on GONE or VISIBLE.
            if (DisplayUtil.isKeyboardShown(loginEmptyView, getActivity())) {
                thirdLoginGroup.setVisibility(View.INVISIBLE);
            }
            // Re-checks the keyboard 200 ms later. With the keyboard up, it hides the third-party
            // group, shows the toolbar shadow and scrolls to the focused field; with the keyboard
            // down, it restores both.
            EventCenter.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    // The first pass after view creation is skipped once.
                    if (skipLayoutChange) {
                        skipLayoutChange = false;
                        return;
                    }
                    if (DisplayUtil.isKeyboardShown(loginEmptyView, getActivity())) {
                        thirdLoginGroup.setVisibility(View.GONE);
                        toolbarShadow.setVisibility(View.VISIBLE);
                        scrollToFocusedView();
                    } else {
                        thirdLoginGroup.setVisibility(View.VISIBLE);
                        toolbarShadow.setVisibility(View.GONE);
                    }
                }
            }, 200);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loginWebView != null) {
            // Clears the web view's stored data when the fragment is destroyed.
            loginWebView.clearWebData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                // Register and forgot-password open account-site pages in the embedded web view,
                // with the common app parameters added to the URL.
                showWebLogin(LoginUrlBuilder.buildLoginUrl(
                        v.getContext(), getWebBaseUrl() + "/signup"));
                break;
            case R.id.forget_password:
                showWebLogin(LoginUrlBuilder.buildLoginUrl(
                        v.getContext(), getWebBaseUrl() + "/forgot.html"));
                break;
            case R.id.username_clear:
                usernameEdit.setText("");
                break;
            case R.id.pwd_clear:
                pwdEdit.setText("");
                break;
            // Wechat, QQ, Xiaomi and Weibo go to onThirdPartyLogin, which is empty in this class.
            // Google, Facebook, Dropbox and Twitter start the controller directly.
            case R.id.login_wechat:
                onThirdPartyLogin("wechat");
                break;
            case R.id.login_qq:
                onThirdPartyLogin("qq");
                break;
            case R.id.login_mi:
                onThirdPartyLogin("xiaomi");
                break;
            case R.id.login_weibo:
                onThirdPartyLogin("sina");
                break;
            case R.id.login_google_plus:
                ThirdPartyLoginController.getInstance().login(getActivity(),
                        "google", false, getRegion());
                break;
            case R.id.login_facebook:
                ThirdPartyLoginController.getInstance().login(getActivity(),
                        "facebook", false, getRegion());
                break;
            case R.id.login_dropbox:
                ThirdPartyLoginController.getInstance().login(getActivity(),
                        "dropbox", false, getRegion());
                break;
            case R.id.login_twitter:
                ThirdPartyLoginController.getInstance().login(getActivity(),
                        "twitter", false, getRegion());
                break;
            case R.id.back:
                handleBack();
                break;
            case R.id.web_app_close:
                resetLoginViews();
                break;
            case R.id.login:
                // With the cn region no credentials are sent from here; control passes to
                // onRegionBlocked instead.
                if ("cn".equals(getRegion())) {
                    onRegionBlocked();
                    break;
                }
                // Both fields are trimmed. Progress is shown before the request, and the keyboard
                // is hidden once it has been sent.
                final String name = usernameEdit.getText().toString().trim();
                String pwd = pwdEdit.getText().toString().trim();
                progressLayout.setVisibility(View.VISIBLE);
                if ("LOGIN_TYPE_VERIFY".equals(loginType)) {
                    verifyCredentials(name, pwd);
                } else {
                    loginWithCredentials(name, pwd);
                }
                hideKeyboard();
                break;
        }
    }

    /**
     * Back first works through the web login: it steps back in page history if it can, and
     * otherwise closes the web view. Outside the web login, back does nothing while a sync helper
     * exists and is not syncing. Otherwise it hides the keyboard and finishes the activity.
     */
    public void handleBack() {
        if (isWebLoginVisible()) {
            if (loginWebView.canGoBackInPage()) {
                loginWebView.goBack();
            } else {
                resetLoginViews();
            }
            return;
        }
        if (dismissHelper != null && !dismissHelper.isSyncing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow()
                .getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getActivity().finish();

        // A login opened because the user was not signed in starts MainActivity after finishing,
        // instead of just closing.
        if (TextUtils.equals(loginType, "LOGIN_TYPE_USER_NOT_LOGIN")) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Empty by default; subclasses override it to handle platforms that are not sent straight to
     * the controller.
     */
    protected void onThirdPartyLogin(String platform) {
    }

    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow()
                .getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Does nothing until the web view has been inflated. The overseas switch is shown only while
     * the web view is hidden.
     */
    private void setLoginWebVisible(boolean visible) {
        if (loginWebView == null) {
            return;
        }
        loginWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
        overseasSwitchLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * When offline, only a toast is shown and the stub stays uninflated. Otherwise the stub is
     * inflated once and wired to the shared progress bar, title and close view and to loginView,
     * and its retry callback closes the web view.
     */
    private void showWebLogin(String url) {
        if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
            ToastUtil.showToast(R.string.public_network_invalid);
            return;
        }
        toolbarShadow.setVisibility(View.VISIBLE);
        if (loginWebView == null) {
            loginWebView = (LoginWebView) loginWebViewStub.inflate();
        }
        loginWebView.setViewCollection(new ProgressWebView.ProgressViews() {
            @Override
            public ProgressBar getProgressBar() {
                return webProgressBar;
            }

            @Override
            public View getCloseView() {
                return webCloseView;
            }

            @Override
            public TextView getTitleView() {
                return webTitle;
            }
        });
        loginWebView.setListener(loginView);
        loginWebView.setSwitch(new FallbackListener() {
            @Override
            public void onRetry() {
                loginWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        resetLoginViews();
                    }
                });
            }
        });
        webTitle.setVisibility(View.VISIBLE);
        webTitle.setText("");
        setLoginWebVisible(true);
        // An empty address is loaded first and then the target URL, both with the current region.
        loginWebView.loadUrl3("", getRegion());
        loginWebView.loadUrl3(url, getRegion());
    }

    /**
     * Hides the web view and every web toolbar element, which brings back the native form.
     */
    private void resetLoginViews() {
        setLoginWebVisible(false);
        webProgressBar.setVisibility(View.INVISIBLE);
        webTitle.setVisibility(View.INVISIBLE);
        webCloseView.setVisibility(View.INVISIBLE);
        toolbarShadow.setVisibility(View.INVISIBLE);
    }

    private boolean isWebLoginVisible() {
        return loginWebView != null
                && loginWebView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Login needs both fields to be non-blank after trimming, while each clear icon follows
        // the untrimmed length. For example, a username of two spaces shows its clear icon but
        // keeps login disabled.
        if (usernameEdit.getText().toString().trim().length() == 0
                || pwdEdit.getText().toString().trim().length() == 0) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
        usernameClear.setVisibility(usernameEdit.getText().length() == 0 ? View.GONE : View.VISIBLE);
        pwdClear.setVisibility(pwdEdit.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Time of the last scroll, used to allow at most one scroll every 500 ms.
     */
    private long lastScrollTime = 0;

    private void scrollToFocusedView() {
        if (host == null ||
                Math.abs(lastScrollTime - System.currentTimeMillis()) < 500) {
            return;
        }
        lastScrollTime = System.currentTimeMillis();
        // The focused view is read from the host before the scroll is posted and is focused again
        // afterwards.
        final View focusedView = host.getCurrentFocus();
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (scrollView.getChildCount() > 0) {
                    // The scroll target is the content height minus the viewport height, which is
                    // the bottom: a 1500 px child in a 900 px view scrolls to y 600.
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
                }
                if (focusedView != null) {
                    focusedView.requestFocus();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    protected void showLoginDialog() {
        if (getActivity() == null) {
            return;
        }
        // A new helper is made on each call and takes the progress layout, which is left visible
        // here.
        dismissHelper = new SyncLoginHelper(progressLayout, this, loginType);
        dismissHelper.startSync();
    }

    protected void finishWithUserId(String userId) {
        if (getActivity() == null) {
            return;
        }
        progressLayout.setVisibility(View.GONE);
        Intent intent = new Intent();
        // RESULT_OK and the user id are set only for a non-empty id. Otherwise the activity
        // finishes with the default result, which is RESULT_CANCELED unless something set it
        // earlier.
        if (!FileUtil.isNullOrEmpty(userId)) {
            intent.putExtra("result_user_id", userId);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        getActivity().finish();
    }

    private void loginWithCredentials(final String name, String pwd) {
        // On success it starts the sync, records a login statistic and saves the login type in
        // shared storage. Errors go to showLoginError.
        NoteServiceClient.getInstance().login(name, pwd, getRegion(), new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                showLoginError(errorCode);
            }

            @Override
            public void onSuccess() {
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                        Statistics.recordEvent("login_by_wps");
                        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.LOGIN_TYPE, "wps");
                    }
                });
            }
        });
    }

    private void verifyCredentials(final String name, String pwd) {
        // On success the delivered string becomes the result user id.
        NoteServiceClient.getInstance().verifyUser(name, pwd, new NoteServiceClient.ClientCallbackAdapter<String>() {
            @Override
            public void onDeliverData(final String data) {
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        finishWithUserId(data);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showLoginError(errorCode);
            }
        });
    }

    /**
     * Maps service error codes to messages: -2004 and -2001 both mean an unknown user, and -2002
     * means a wrong password. For any other code it checks connectivity first: offline, it shows
     * the network message and records a statistic; online, it shows a generic failure.
     */
    private void showLoginError(final int errorCode) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                int msgId;
                switch (errorCode) {
                    case -2004:
                        msgId = R.string.login_user_not_exist;
                        break;
                    case -2002:
                        msgId = R.string.login_password_wrong;
                        break;
                    case -2001:
                        msgId = R.string.login_user_not_exist;
                        break;
                    default:
                        if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
                            ToastUtil.showToast(R.string.public_network_invalid);
                            Statistics.recordEvent("public_network_error");
                            return;
                        }
                        msgId = R.string.login_fail;
                        break;
                }
                ToastUtil.showToast(msgId);
            }
        });
    }
}
