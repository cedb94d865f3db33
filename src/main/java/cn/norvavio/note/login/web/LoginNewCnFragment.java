/*
 * Drives the login screen for the "cn" region by swapping either the index view or a freshly
 * inflated relogin view into one container. A stack of Page values records which of those the user
 * has opened, so handleBack can redisplay the previous one without pushing it again. Third-party
 * logins run through a LoginWebHelper, which is created in onAttach and released in onDetach. Each
 * login action first checks the network and whether the privacy check box on the visible page is
 * ticked; if not, a ProtocolDialog asks for consent, and agreeing ticks the box and continues the
 * action. onViewCreated builds the third-party button bar and then picks the first page from the
 * login type stored by WebLoginHelper.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.ProtocolDialog;
import cn.norvavio.note.R;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.BaseLoginFragment;
import cn.norvavio.note.login.LoginUrlBuilder;
import cn.norvavio.note.me.PrivacyPolicyActivity;

import java.util.Stack;

/**
 * 国内版的登录页
 */
public class LoginNewCnFragment extends BaseLoginFragment implements LoginOptions {
    /**
     * Button for the stored login type, set in bindReloginViews; null when that type has no
     * supported button, and scrollToFocusedView looks up its platform name.
     */
    private ThirdButton selectedThirdButton;
    /**
     * Exists only between onAttach and onDetach; setupThirdButtons2 and every login path need it
     * to be non-null.
     */
    private LoginWebHelper loginHelper;
    /**
     * Consent box of the relogin view; because showReloginPage inflates a new view each time, it
     * starts out in the layout's default state.
     */
    private CheckBox reloginPrivacyCheckBox;
    private ViewGroup loginContainer;
    /**
     * Consent box of the index view, looked up again on each showIndexPage; null until the index
     * page has been shown once, and every consent gate does nothing while it is null.
     */
    private CheckBox privacyCheckBox;
    private View reloginView;

    /**
     * Pages the back stack can hold; only showIndexPage and showReloginPage push entries, so email
     * never lands on the stack.
     */
    private enum Page {
        index, relogin, email
    }

    private View indexView;
    /**
     * Top entry is the page on screen; entries are pushed on forward navigation only and the stack
     * is cleared when the view is destroyed.
     */
    private Stack<Page> pageStack;
    private ThirdLoginButtons thirdButtonBar;

    public LoginNewCnFragment() {
        pageStack = new Stack<>();
    }


    /**
     * Needs an attached activity, because getActivity() is dereferenced directly.
     */
    private int resolveColor(int id) {
        return getActivity().getResources().getColor(id);
    }

    /**
     * loginHelper must already exist, which onAttach ensures before onViewCreated calls this; the
     * bar gets every button in the order given.
     */
    private void setupThirdButtons2(ThirdButton... buttons) {
        thirdButtonBar = new ThirdLoginButtons(getActivity(), loginHelper);
        thirdButtonBar.setFragment(this);
        for (ThirdButton button : buttons) {
            thirdButtonBar.addButton(button);
        }
    }

    /**
     * Builds the consent sentence and makes only its second part a link that opens the privacy
     * policy.
     */
    private void setupPrivacyText(boolean fromRelogin) {
        int resId = fromRelogin ? R.id.relogin_privacy_policy_text : R.id.privacy_policy_text;

        TextView text = (TextView) getView().findViewById(resId);
        // The text is looked up through getView(), so the page must already be added to the
        // fragment's hierarchy; a layout without the text leaves the sentence unset.
        if (text == null) return;

        Resources res = getResources();
        String p1 = res.getString(R.string.express_consent);
        String p2 = res.getString(R.string.legal_provisions_and_privacy_policy);

        // Both spans cover [p1.length(), end): for a 10-character p1 and an 8-character p2 that is
        // [10, 18), so only the policy part reacts and changes style.
        SpannableString ss = new SpannableString(p1 + p2);

        ss.setSpan(new ClickListenerSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyActivity.start(getActivity());
            }
        }), p1.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Drawn after the click span so the link part uses NoUnderlineSpan's color and has no
        // underline.
        ss.setSpan(new NoUnderlineSpan(), p1.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // A transparent highlight keeps a tapped link from flashing a selection color.
        text.setHighlightColor(Color.TRANSPARENT);
        text.setText(ss);
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, and the
        // link would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Leaves pageStack and the container unchanged and ignores isForBack; its only effect is
     * pausing the web helper through loginWithWeb.
     */
    private void showEmailPage(boolean isForBack) {
        loginWithWeb();
    }

    /**
     * Shows the index page; pushes it only on forward navigation, because handleBack has already
     * left it on top.
     */
    private void showIndexPage(boolean isForBack) {
        if (!isForBack)
            pageStack.push(Page.index);

        // Removing all children first lets the same indexView instance be added back when it is
        // already inside the container.
        loginContainer.removeAllViews();
        loginContainer.addView(indexView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Looked up again after re-adding, so privacyCheckBox always refers to the box in the
        // container.
        privacyCheckBox = (CheckBox) loginContainer.findViewById(R.id.allow_privacy_check_box);
        setupPrivacyText(false);
    }

    /**
     * Shows the relogin page, filled with the stored name, avatar and button; isForBack works as
     * in showIndexPage.
     */
    private void showReloginPage(boolean isForBack) {
        if (!isForBack)
            pageStack.push(Page.relogin);

        loginContainer.removeAllViews();
        // A new view is inflated on every call, so no state carries over from an earlier relogin
        // page.
        reloginView = getActivity().getLayoutInflater().inflate(R.layout.home_relogin_main_content, null);
        loginContainer.addView(reloginView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bindReloginViews(reloginView);

        // Must come after addView, since setupPrivacyText finds the text through the fragment's
        // view.
        setupPrivacyText(true);
        reloginPrivacyCheckBox = (CheckBox) reloginView.findViewById(R.id.relogin_allow_privacy_check_box);
    }

    /**
     * Chooses the starting page from the stored login type: "email" or "phone" gives email; a type
     * with a supported button, for example "wechat" when LoginWebHelper.isSupported() is true,
     * gives relogin; anything else, including the empty string when nothing is stored, gives
     * index.
     */
    private Page isWebLoginVisible() {
        String type = WebLoginHelper.getLoginType();

        if (type.equals("email") || type.equals("phone"))
            return Page.email;

        ThirdButton button = WebLoginHelper.getThirdButtonByType(type);
        if (button != null) return Page.relogin;

        return Page.index;
    }

    /**
     * Starts a third-party login for the remembered button by passing its platform name to
     * loginWithUrl.
     */
    private void scrollToFocusedView() {
        String url = thirdButtonBar.platformNames.get(selectedThirdButton);
        // An empty name and the name "wps" start nothing.
        if (!TextUtils.isEmpty(url) && !"wps".equals(url))
            loginHelper.loginWithUrl(url, false);
    }

    private void loginWithWeb() {
        loginHelper.pause();
    }

    /**
     * Fills the relogin layout from the stored profile and styles its button with the per-button
     * values kept by thirdButtonBar; thirdButtonBar must already be built.
     */
    protected void bindReloginViews(View loginView) {
        ImageView reLoginIcon = (ImageView) loginView.findViewById(R.id.home_roaming_relogin_icon);
        TextView reLoginName = (TextView) loginView.findViewById(R.id.home_roaming_relogin_name);

        View reLoginThirddBtn = loginView.findViewById(R.id.relogin_third_btn_layout);
        ImageView reLoginBtnIcon = (ImageView) loginView.findViewById(R.id.relogin_third_btn_icon);
        TextView reLoginBtnName = (TextView) loginView.findViewById(R.id.relogin_third_btn_name);

        TextView reLoginByOtherWay = (TextView) loginView.findViewById(R.id.home_roaming_relogin_clear);
        View reLoginByMore = loginView.findViewById(R.id.home_roaming_relogin_more);

        View dividerDeep = loginView.findViewById(R.id.divider_deep);
        View dividerShallow = loginView.findViewById(R.id.divider_shallow);

        View tips = loginView.findViewById(R.id.relogin_tips);

        String name = WebLoginHelper.getUserName();
        String avatar = WebLoginHelper.getAvatarUrl();
        String type = WebLoginHelper.getLoginType();

        // Stays null when the stored type has no supported button, which leaves the button
        // unstyled while it keeps its click listener.
        selectedThirdButton = WebLoginHelper.getThirdButtonByType(type);

        WebLoginHelper.loadAvatar(avatar, reLoginIcon, getActivity());
        reLoginName.setText(name);

        // Only the text color and icon background are checked for null; the other lookups are used
        // directly, so they need an entry for every button getThirdButtonByType can return.
        if (selectedThirdButton != null) {
            reLoginThirddBtn.setBackgroundResource(thirdButtonBar.backgroundResIds.get(selectedThirdButton));
            dividerDeep.setBackgroundColor(resolveColor(thirdButtonBar.dividerDeepColors.get(selectedThirdButton)));
            dividerShallow.setBackgroundColor(resolveColor(thirdButtonBar.dividerShallowColors.get(selectedThirdButton)));
            reLoginBtnIcon.setImageResource(thirdButtonBar.iconResIds.get(selectedThirdButton));
            reLoginBtnName.setText(thirdButtonBar.textResIds.get(selectedThirdButton));
            // Without a text color entry the button keeps the color set in the layout.
            if(thirdButtonBar.textColors.get(selectedThirdButton) != null){
                reLoginBtnName.setTextColor(resolveColor(thirdButtonBar.textColors.get(selectedThirdButton)));
            }
            if(thirdButtonBar.iconBgResIds.get(selectedThirdButton) != null){
                View bg = reLoginThirddBtn.findViewById(R.id.login_third_btn_icon_bg);
                bg.setBackgroundResource(thirdButtonBar.iconBgResIds.get(selectedThirdButton));
            }
        }

        // All three views route to onClick, where the view id selects the action.
        reLoginThirddBtn.setOnClickListener(this);
        reLoginByOtherWay.setOnClickListener(this);
        reLoginByMore.setOnClickListener(this);
    }

    /**
     * Pops the current page and redisplays the one below it with isForBack true, so nothing is
     * pushed again. Stack [index, relogin]: pop relogin, peek index, showIndexPage(true), leaving
     * [index]. The next back empties the stack and falls through to super.handleBack.
     */
    @Override
    public void handleBack() {
        if (!pageStack.empty()) {
            pageStack.pop();
            // Only reached with a page below the popped one; with none left, control drops to the
            // base class.
            if (!pageStack.empty()) {
                Page page = pageStack.peek();
                switch (page) {
                    case index:
                        showIndexPage(true);
                        break;
                    case email:
                        showEmailPage(true);
                        break;
                    case relogin:
                        showReloginPage(true);
                        break;

                    default:
                        break;
                }
                return;
            }
        }

        // Runs when the stack was empty, or held just the current page.
        super.handleBack();
    }

    /**
     * In verify mode the fragment finishes with the user id; otherwise it shows the base class's
     * login dialog.
     */
    @Override
    public void onLoginSucceeded(String userId) {
        if (isVerifyType()) {
            finishWithUserId(userId);
        } else {
            showLoginDialog();
        }
    }

    /**
     * Shows or hides the base class's progress layout.
     */
    @Override
    public void setLoading(boolean b) {
        progressLayout.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty message falls back to the generic "login failed, try again" string.
     */
    @Override
    public void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            ToastUtil.showToast(R.string.home_roaming_login_faied_and_tip_try);
        } else ToastUtil.showToast(message);
    }

    /**
     * False in verify mode; LoginPresenter then skips its second login step.
     */
    @Override
    public boolean canUseWebLogin() {
        return !isVerifyType();
    }

    /**
     * Fixed region that LoginPresenter sends with the second login step.
     */
    @Override
    public String getRegion() {
        return "cn";
    }

    @Override
    protected boolean enableTextWatch() {
        return false;
    }

    /**
     * Only ticks or clears the index consent box; does nothing before the index page has been
     * shown.
     */
    public void setLoginWebVisible(boolean visible) {
        if (privacyCheckBox != null)
            privacyCheckBox.setChecked(visible);
    }

    /**
     * Overrides the paint with a fixed link color and removes the underline that UnderlineSpan
     * would draw.
     */
    static class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(0xff57aaf3);
            tp.setUnderlineText(false);
        }
    }

    /**
     * Turns a plain OnClickListener into a ClickableSpan; LinkMovementMethod calls onClick with
     * the TextView that was tapped.
     */
    static class ClickListenerSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public ClickListenerSpan(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }

    /**
     * Pauses the web helper once consent is given, either already ticked or through the dialog.
     */
    @Override
    protected void onRegionBlocked() {
        // With no network the method returns before asking for consent.
        if (!LoginUrlBuilder.checkNetwork(getActivity())) return;

        // Without a bound index consent box neither branch runs, so nothing happens.
        if (privacyCheckBox != null && privacyCheckBox.isChecked()) {
            loginHelper.pause();
        } else if (privacyCheckBox != null) {
            // Choosing the policy link only opens it; onAgree ticks the box and then pauses, so
            // the next attempt goes straight through.
            ProtocolDialog dialog = new ProtocolDialog(getActivity());
            dialog.setListener(new ProtocolDialog.ProtocolListener() {
                @Override
                public void onPolicyClick() {
                    PrivacyPolicyActivity.start(getActivity());
                }

                @Override
                public void onAgree() {
                    privacyCheckBox.setChecked(true);
                    loginHelper.pause();
                }
            });
            dialog.show();
        }
    }

    /**
     * Same consent gate as onRegionBlocked, but consent leads to loginWithUrl with the given url;
     * url is final so the dialog listener can use it later.
     */
    @Override
    protected void onThirdPartyLogin(final String url) {
        if (privacyCheckBox != null && privacyCheckBox.isChecked()) {
            loginHelper.loginWithUrl(url, false);
        } else if (privacyCheckBox != null) {
            ProtocolDialog dialog = new ProtocolDialog(getActivity());
            dialog.setListener(new ProtocolDialog.ProtocolListener() {
                @Override
                public void onPolicyClick() {
                    PrivacyPolicyActivity.start(getActivity());
                }

                @Override
                public void onAgree() {
                    privacyCheckBox.setChecked(true);
                    loginHelper.loginWithUrl(url, false);
                }
            });
            dialog.show();

        }
    }

    /**
     * Reports whether the index consent box exists and is ticked; no views are changed.
     */
    public boolean resetLoginViews() {
        return privacyCheckBox != null && privacyCheckBox.isChecked();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.login_new_cn_fragment;
    }

    @Override
    protected String getWebBaseUrl() {
        return ServerConfig.accountServer;
    }

    /**
     * Creates the helper here so it is ready before onViewCreated builds the button bar with it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginHelper = new LoginWebHelper(activity, this);
    }

    /**
     * Dispatches clicks from the relogin page and the region switch; any other id goes to the base
     * class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.overseas_switch_layout:
                // host comes from the base class and may be missing; the click is then ignored.
                if (host == null) break;
                host.showPrimaryFragment();
                break;
            case R.id.relogin_third_btn_layout:
                if (!LoginUrlBuilder.checkNetwork(getActivity())) break;

                // Gated on the relogin page's own consent box, not the index one.
                if (reloginPrivacyCheckBox != null && reloginPrivacyCheckBox.isChecked()) {
                    scrollToFocusedView();
                } else if (reloginPrivacyCheckBox != null) {
                    ProtocolDialog dialog = new ProtocolDialog(getActivity());
                    dialog.setListener(new ProtocolDialog.ProtocolListener() {
                        @Override
                        public void onPolicyClick() {
                            PrivacyPolicyActivity.start(getActivity());
                        }

                        @Override
                        public void onAgree() {
                            reloginPrivacyCheckBox.setChecked(true);
                            scrollToFocusedView();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.home_roaming_relogin_clear:
                if (!LoginUrlBuilder.checkNetwork(getActivity())) break;
                // Clears the stored profile and the stack, so the index page becomes the only
                // entry and the next back leaves the screen.
                WebLoginHelper.clearLoginInfo();
                pageStack.clear();
                showIndexPage(false);
                break;
            case R.id.home_roaming_relogin_more:
                if (!LoginUrlBuilder.checkNetwork(getActivity())) break;
                // No break follows, so control falls into default and super.onClick(v) also runs;
                // the index page is pushed above relogin, so back returns to relogin.
                showIndexPage(false);
            default:
                super.onClick(v);
        }
    }

    /**
     * Clearing the stack lets a recreated view start with just the page onViewCreated pushes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageStack.clear();
    }

    /**
     * After this, loginHelper is null, so the login paths must not run until onAttach creates a
     * new one.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        loginHelper.release();
        loginHelper = null;
    }

    /**
     * Order matters: the container and index view are found first, then the button bar is built
     * and attached, and only then is a page chosen, since bindReloginViews reads the bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginContainer = (ViewGroup) view.findViewById(R.id.home_roaming_login_container);
        indexView = view.findViewById(R.id.home_roaming_index_view);

        // Only the WeChat button is offered on this screen.
        setupThirdButtons2(ThirdButton.WEIXIN);

        FrameLayout thirdButtonBar = (FrameLayout) view.findViewById(R.id.home_roaming_login_third_button_Container);
        // The local FrameLayout shadows the field, so the bar is reached through this.
        this.thirdButtonBar.attachToContainer(thirdButtonBar);

        // Email and index both start on the index page.
        switch (isWebLoginVisible()) {
            case email:
            case index:
                showIndexPage(false);
                break;
            case relogin:
                showReloginPage(false);
                break;
        }

        // Resizes the layout for the soft keyboard and keeps it hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
