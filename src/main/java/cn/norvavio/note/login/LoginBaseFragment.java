/*
 * Runs a login screen whose subclasses supply the layout, the region code and the base URL.
 * onCreateView binds the views and sends clicks to onClick, and text changes enable the login
 * button only while both fields hold non-blank text. Login results arrive through one
 * LoginManager.Callback, which is registered in onResume and also given to the web view that is
 * inflated on first use. Each callback posts its UI work through TaskExecutor and drops it once
 * the fragment has no activity. Sign-up and password pages open in that web view, which back and
 * the close view hide again.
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

import stringutil.StringUtil;

import cn.norvavio.note.R;
import cn.norvavio.note.base.NoteApp;
import cn.norvavio.note.base.util.LayoutUtil;
import cn.norvavio.note.base.util.LoginUtil;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.webview.ProgressWebView;

import auth.LoginHost;
import auth.LoginTask;
import auth.SwitchListener;
import auth.UrlUtil;

import executor.TaskExecutor;

import oauth.GroupAdapter;
import oauth.LoginManager;

import session.SessionManager;

public abstract class LoginBaseFragment extends BaseFragment implements
    View.OnClickListener, TextWatcher {
    // common
    private View overseasSwitchLayout;
    /**
     * Set in onCreateView so that the first delayed keyboard check after the view is built is
     * skipped; that check clears it.
     */
    private boolean skipNextLayout;
    /**
     * Read from the "type" argument in onCreate. "LOGIN_TYPE_VERIFY" makes a successful login
     * return the user id as a result, and "LOGIN_TYPE_USER_NOT_LOGIN" makes back reopen
     * MainActivity.
     */
    private String loginType;
    // input
    private EditText usernameEdit;
    private View usernameClear;
    private EditText pwdEdit;
    private View pwdClear;
    private View loginButton;
    private TextView webAppTitle;
    // webView
    protected LoginHost host;
    /**
     * Only read in handleBack: while it is non-null and unfinished, back outside the web view does
     * nothing.
     */
    private LoginTask pendingTask;
    private ScrollView scrollView;
    /**
     * Stays null until loadPage inflates the stub, so every use checks for null.
     */
    private LoginWebView webView;
    private ViewStub loginWebviewStub;
    private ProgressBar webAppProgressBar;
    private View webAppClose;
    private View toolbarShadow;
    // 3rd login
    private View thirdLoginGroup;
    private View loginEmptyView;

    /**
     * Hidden when the view is built, shown when a login starts, and hidden again on failure, on
     * cancel, or when a verify login succeeds.
     */
    protected View circleProgressBarLayout;

    /**
     * A single instance serves both LoginManager (set in onResume) and the web view (set in
     * loadPage), so native and web logins end in the same handlers.
     */
    private LoginManager.Callback loginListener = new LoginManager.Callback() {

        @Override
        public String getLoginType() {
            return loginType;
        }

        @Override
        public void onLoginSuccess(final String userId) {
            // Posted through the executor and skipped if the fragment has lost its activity. It
            // marks the user logged in, refreshes the session and hides the keyboard, then either
            // returns the id (verify type) or just finishes.
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    LoginUtil.onLoggedIn();
                    LoginUtil.notifyLoggedIn(getActivity());
                    SessionManager.getInstance().refresh();
                    LayoutUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    if ("LOGIN_TYPE_VERIFY".equals(loginType)) {
                        finishWithResult(userId);
                    } else {
                        finishActivity();
                    }
                }
            });
        }

        @Override
        public boolean onLoginStarting() {
            // Returning false refuses a new login while the host reports busy, and in that case
            // the spinner is never shown.
            if (host != null && host.isBusy()) {
                return false;
            }
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (circleProgressBarLayout != null) {
                        circleProgressBarLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            return true;
        }

        @Override
        public void onLoginFailed(final String reason) {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    LayoutUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    circleProgressBarLayout.setVisibility(View.GONE);
                    ToastUtil.showText(reason);
                }
            });
        }

        @Override
        public void onOpenUrl(final String link) {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    loadPage(link);
                }
            });
        }

        @Override
        public void onLoginCancelled() {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    LayoutUtil.hideSoftInput(getActivity().getWindow().getDecorView());
                    circleProgressBarLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onOauthRequest(String pt) {
            // While the web page covers the form, the request is passed into the page through a
            // JavaScript call instead of starting a native flow.
            if (isWebViewVisible()) {
                openOauthLogin();
                return;
            }
            // Only these seven keys start the native GroupAdapter flow; any other key shows an
            // unknown-error toast.
            if ("xiaomi".equals(pt)
                    || "sina".equals(pt)
                    || "qq".equals(pt)
                    || "facebook".equals(pt)
                    || "twitter".equals(pt)
                    || "dropbox".equals(pt)
                    || "google".equals(pt)) {
                new GroupAdapter().start(this, pt);
                return;
            }
            ToastUtil.show(R.string.app_unknownError);
        }

        private void openOauthLogin() {
            if (null == webView) {
                return;
            }
            // Posted to the web view so the JavaScript URL loads on the view's own thread, after
            // any pending work there.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:appJs_goWebsiteOauthLogin()", getRegion());
                }
            });
        }
    };

    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Keyboard checks are measured on loginEmptyView and ignored while the web view is
            // showing.
            if (getActivity() == null || isWebViewVisible()) {
                return;
            }
            // The group is made INVISIBLE at once, so it keeps its space while the keyboard opens.
            // 200 ms later the state is checked again, and the group is either removed with the
            // shadow shown and the form scrolled, or restored.
            if (LayoutUtil.isKeyboardVisible(loginEmptyView, getActivity())) {
                thirdLoginGroup.setVisibility(View.INVISIBLE);
            }
            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    if (skipNextLayout) {
                        skipNextLayout = false;
                        return;
                    }
                    if (LayoutUtil.isKeyboardVisible(loginEmptyView, getActivity())) {
                        thirdLoginGroup.setVisibility(View.GONE);
                        toolbarShadow.setVisibility(View.VISIBLE);
                        scrollToFocus();
                    } else {
                        thirdLoginGroup.setVisibility(View.VISIBLE);
                        toolbarShadow.setVisibility(View.GONE);
                    }
                }
            }, 200);
        }
    };

    private boolean isWebViewVisible() {
        return webView != null && webView.getVisibility() == View.VISIBLE;
    }

    private long lastScrollTime = 0;

    private void scrollToFocus() {
        // Limits scrolling to one call per 500 ms; for example, calls at 1000 and 1300 ms differ
        // by 300, so the second one returns. Math.abs also covers a clock that moved backwards.
        if (host == null
                || Math.abs(lastScrollTime - System.currentTimeMillis()) < 500) {
            return;
        }
        lastScrollTime = System.currentTimeMillis();
        // Focus is read before the post and requested again after the scroll, so the field being
        // edited keeps it.
        final View focused = host.getCurrentFocus();
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (scrollView.getChildCount() > 0) {
                    // Scrolls to the bottom: the child's height minus the viewport's height; for
                    // example, a child of 1800 px in a 1200 px view scrolls to y = 600.
                    scrollView.smoothScrollTo(
                            0,
                            scrollView.getChildAt(0).getHeight()
                                    - scrollView.getHeight()
                    );
                }
                if (focused != null) {
                    focused.requestFocus();
                }
            }
        });
    }

    protected final boolean isVerifyType() {
        return "LOGIN_TYPE_VERIFY".equals(loginType);
    }

    protected abstract int getLayoutId();

    protected abstract String getRegion();

    protected abstract String getBaseUrl();

    // whether the input fields get this fragment as text watcher
    protected boolean watchesInput() {
        return true;
    }

    /**
     * The web view and the region switch are always shown in opposite states.
     */
    private void showWebView(boolean visible) {
        if (null == webView) {
            return;
        }
        webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        overseasSwitchLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void loadPage(String link) {
        // Without a network it only shows a toast, so the stub stays uninflated and the form stays
        // visible.
        if (!NetworkUtil.isNetworkAvailable(NoteApp.getInstance())) {
            ToastUtil.show(R.string.public_network_invalid);
            return;
        }
        toolbarShadow.setVisibility(View.VISIBLE);
        if (webView == null) {
            // The stub is inflated at most once; later calls reuse the same view but set its
            // views, listener and switch again.
            webView = (LoginWebView) loginWebviewStub.inflate();
        }
        webView.setViewCollection(new ProgressWebView.ViewCollection() {

            @Override
            public ProgressBar getProgressBar() {
                return webAppProgressBar;
            }

            @Override
            public View getCloseView() {
                return webAppClose;
            }

            @Override
            public TextView getTitleView() {
                return webAppTitle;
            }
        });

        webView.setListener(loginListener);
        // Hides the panel when the page asks to switch back, posted to the web view so it runs
        // after the current page work.
        webView.setSwitch(new SwitchListener() {
            @Override
            public void onSwitch() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideWebPanel();
                    }
                });
            }
        });
        // The title is cleared here, presumably so the page can fill it in through the title view
        // passed above.
        webAppTitle.setVisibility(View.VISIBLE);
        webAppTitle.setText("");
        showWebView(true);
        webView.loadUrl("", getRegion());
        webView.loadUrl(link, getRegion());
    }

    /**
     * Hides the web view and shows the region switch again, then hides every toolbar piece that
     * loadPage showed.
     */
    private void hideWebPanel() {
        showWebView(false);
        webAppProgressBar.setVisibility(View.INVISIBLE);
        webAppTitle.setVisibility(View.INVISIBLE);
        webAppClose.setVisibility(View.INVISIBLE);
        toolbarShadow.setVisibility(View.INVISIBLE);
    }

    /**
     * Order matters: go back in the page history first, then close the web panel, then block while
     * a task is pending, and only then hide the keyboard and finish. A not-logged-in launch also
     * reopens MainActivity.
     */
    public void handleBack() {
        if (isWebViewVisible()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                hideWebPanel();
            }
            return;
        }
        if (pendingTask != null && !pendingTask.isFinished()) {
            return;
        }
        // Expects the fragment to be attached, because getActivity() is used without a null check.
        InputMethodManager autoClose = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        autoClose.hideSoftInputFromWindow(getActivity().getWindow()
                        .getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        getActivity().finish();
        if (TextUtils.equals(loginType, "LOGIN_TYPE_USER_NOT_LOGIN")) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }
    }

    protected void onThirdPartyLogin(String pt) {
    }

    protected void onLoginAction() {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed lengths decide the button, so "   " counts as 0 and keeps it disabled. The clear
        // icons use raw length, so the same spaces still show the clear icon.
        int usernameCount = usernameEdit.getText().toString().trim().length();
        int pwdCount = pwdEdit.getText().toString().trim().length();
        if (usernameCount == 0 || pwdCount == 0) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
        usernameClear.setVisibility(usernameEdit.getText().length() == 0 ? View.GONE
                : View.VISIBLE);
        pwdClear.setVisibility(pwdEdit.getText().length() == 0 ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LoginHost, or this cast throws ClassCastException.
        host = (LoginHost) activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                handleBack();
                break;
            case R.id.pwd_clear:
                pwdEdit.setText("");
                break;
            case R.id.username_clear:
                usernameEdit.setText("");
                break;
            case R.id.login:
                // The login button acts only when getRegion() is "cn", and then only through the
                // onLoginAction hook, which does nothing by default.
                if ("cn".equals(getRegion())) {
                    onLoginAction();
                }
                break;
            case R.id.register:
                // Sign-up and forgot-password pages are the base URL plus a path, passed through
                // UrlUtil.buildUrl and opened in the in-app web view.
                loadPage(UrlUtil.buildUrl(view.getContext(),
                        getBaseUrl().concat("/signup")));
                break;
            case R.id.forget_password:
                loadPage(UrlUtil.buildUrl(view.getContext(),
                        getBaseUrl().concat("/forgot.html")));
                break;
            case R.id.web_app_close:
                hideWebPanel();
                break;
            // These four buttons call LoginManager directly with this fragment's region, while the
            // three below go through onThirdPartyLogin, which does nothing unless a subclass
            // overrides it.
            case R.id.login_twitter:
                LoginManager.getInstance().login(getActivity(), "twitter",
                        false, getRegion());
                break;
            case R.id.login_dropbox:
                LoginManager.getInstance().login(getActivity(), "dropbox",
                        false, getRegion());
                break;
            case R.id.login_google_plus:
                LoginManager.getInstance().login(getActivity(), "google",
                        false, getRegion());
                break;
            case R.id.login_facebook:
                LoginManager.getInstance().login(getActivity(), "facebook",
                        false, getRegion());
                break;
            case R.id.login_weibo:
                onThirdPartyLogin("sina");
                break;
            case R.id.login_qq:
                onThirdPartyLogin("qq");
                break;
            case R.id.login_mi:
                onThirdPartyLogin("xiaomi");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set; a missing "type" key falls back to "LOGIN_TYPE_NORMAL".
        loginType = getArguments().getString("type",
                "LOGIN_TYPE_NORMAL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set before the layout listener is attached, so the first layout pass leaves the
        // third-party group as inflated.
        skipNextLayout = true;
        View viewContainer = inflater.inflate(getLayoutId(), container, false);
        // The back and close views must exist in every layout, and overseas_switch_layout must
        // too; the other controls are optional and checked for null.
        viewContainer.findViewById(R.id.back).setOnClickListener(this);
        viewContainer.findViewById(R.id.web_app_close).setOnClickListener(this);
        View forGet = viewContainer.findViewById(R.id.forget_password);
        if (null != forGet) {
            forGet.setOnClickListener(this);
        }
        View reg = viewContainer.findViewById(R.id.register);
        if (null != reg) {
            reg.setOnClickListener(this);
        }
        overseasSwitchLayout = viewContainer
                .findViewById(R.id.overseas_switch_layout);
        // The base onClick has no case for this view, so a click on it does nothing unless a
        // subclass handles it.
        overseasSwitchLayout.setOnClickListener(this);
        View qq = viewContainer
                .findViewById(R.id.login_qq);
        if (null != qq) {
            qq.setOnClickListener(this);
        }
        // One local is reused for two buttons; both just get this fragment as their click
        // listener.
        View weibo = viewContainer.findViewById(R.id.login_mi);
        if (null != weibo) {
            weibo.setOnClickListener(this);
        }
        weibo = viewContainer.findViewById(R.id.login_weibo);
        if (null != weibo) {
            weibo.setOnClickListener(this);
        }
        View g = viewContainer.findViewById(R.id.login_google_plus);
        if (null != g) {
            g.setOnClickListener(this);
        }
        View f = viewContainer.findViewById(R.id.login_facebook);
        if (null != f) {
            f.setOnClickListener(this);
        }
        View dropbox = viewContainer.findViewById(R.id.login_dropbox);
        if (null != dropbox) {
            dropbox.setOnClickListener(this);
        }
        View twitter = viewContainer.findViewById(R.id.login_twitter);
        if (null != twitter) {
            twitter.setOnClickListener(this);
        }
        toolbarShadow = viewContainer.findViewById(R.id.login_toolbar_shadow);
        usernameEdit = (EditText) viewContainer.findViewById(R.id.username_edit);
        // watchesInput() is checked for each field, so both fields get the watcher or neither
        // does.
        if (watchesInput()) {
            usernameEdit.addTextChangedListener(this);
        }
        usernameClear = viewContainer.findViewById(R.id.username_clear);
        if (null != usernameClear) {
            usernameClear.setOnClickListener(this);
        }
        pwdEdit = (EditText) viewContainer.findViewById(R.id.pwd_edit);
        if (watchesInput()) {
            pwdEdit.addTextChangedListener(this);
        }
        pwdClear = viewContainer.findViewById(R.id.pwd_clear);
        if (null != pwdClear) {
            pwdClear.setOnClickListener(this);
        }
        circleProgressBarLayout = viewContainer
                .findViewById(R.id.circle_progressBar_layout);
        if (null != circleProgressBarLayout) {
            circleProgressBarLayout.setVisibility(View.GONE);
        }
        loginButton = viewContainer.findViewById(R.id.login);
        if (null != loginButton) {
            loginButton.setOnClickListener(this);
        }
        loginEmptyView = viewContainer.findViewById(R.id.login_empty_view);
        thirdLoginGroup = viewContainer.findViewById(R.id.thirdlogin_group);

        webAppProgressBar = (ProgressBar) viewContainer
                .findViewById(R.id.web_app_webview_progressbar);
        webAppTitle = (TextView) viewContainer.findViewById(R.id.web_app_title);
        webAppClose = viewContainer.findViewById(R.id.web_app_close);
        loginWebviewStub = (ViewStub) viewContainer
                .findViewById(R.id.login_webview_stub);
        scrollView = (ScrollView) viewContainer
                .findViewById(R.id.login_scroll_view);
        if ("LOGIN_TYPE_VERIFY".equals(loginType)) {
            viewContainer.findViewById(R.id.passcode_tips).setVisibility(View.VISIBLE);
        }
        // The layout listener is attached to the same empty view that the keyboard checks measure.
        viewContainer.findViewById(R.id.login_empty_view)
                .addOnLayoutChangeListener(layoutListener);
        // The title shows the login string until loadPage clears it for a web page.
        webAppTitle.setVisibility(View.VISIBLE);
        webAppTitle.setText(getResources().getString(R.string.login));
        return viewContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the web view only if loadPage ever inflated it.
            webView.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume, so LoginManager reports to the instance currently on
        // screen.
        LoginManager.getInstance().setCallback(loginListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void finishActivity() {
        if (getActivity() == null) {
            return;
        }
        getActivity().finish();
    }

    /**
     * RESULT_OK with "result_user_id" is set only for a non-empty id. Otherwise the activity
     * finishes without setResult, so the caller gets Android's default canceled result.
     */
    protected void finishWithResult(String userId) {
        if (getActivity() == null) {
            return;
        }
        circleProgressBarLayout.setVisibility(View.GONE);
        Intent result = new Intent();
        if (!StringUtil.isEmpty(userId)) {
            result.putExtra("result_user_id", userId);
            getActivity().setResult(Activity.RESULT_OK, result);
        }
        getActivity().finish();
    }
}
