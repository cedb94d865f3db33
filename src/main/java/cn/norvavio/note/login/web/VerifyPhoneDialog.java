/*
 * Full-screen dialog for the second sign-in step, where the user confirms identity either with an
 * SMS code sent to the account's phone or through a "qq" or "wechat" sign-in, depending on the
 * check types listed in the server result. The caller sets the SelectUserResult and a
 * VerifyListener before showing it. onCreate builds the views, then loadVerifyTypes picks the
 * first page. Clicks switch pages or hand work to the listener, which reports back through
 * startResendCountdown, setProgressVisibility and showError. currentLoginType and the page flags
 * record the last chosen method, so a failure appears inline or as a toast to match it.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.login.LoginUrlBuilder;
import cn.norvavio.yunkit.model.account.SelectUserResult;

public class VerifyPhoneDialog extends Dialog implements View.OnClickListener {

    private View contentView;
    private View progressBar;
    private ScrollView scrollView;
    private View verifyPhoneLayout;
    private TextView phoneHintView;
    private TextView resendView;
    private TextView errorView;
    private EditText codeInput;
    private Button enableButton;
    private TextView toThirdVerifyView;

    private View verifyThirdLayout;
    private View qqView;
    private View weixinView;
    private TextView toPhoneVerifyView;

    private CountDownTimer resendTimer;

    /**
     * Must be set before the dialog is shown, because initViews reads its phone and
     * loadVerifyTypes reads its double_check_types.
     */
    SelectUserResult userResult;

    /**
     * Which third-party checks the server allows, filled once in loadVerifyTypes and read when
     * building the links and the options list.
     */
    private boolean qqAvailable;
    private boolean wechatAvailable;
    /**
     * Record which third-party page or phone page is showing. resetVerifyState clears all three
     * flags before each page switch, and ThirdLoginDialog and showError read them.
     */
    private boolean qqSelected;
    private boolean wechatSelected;
    private boolean phoneVerifyShown;
    Activity activity;

    /**
     * Screen coordinates of the confirm button and the scroll view, captured after layout in
     * showPhoneVerify and used by adjustScrollForKeyboard.
     */
    int[] buttonLocation = new int[2];
    int[] scrollLocation = new int[2];
    int scrollMargin;

    /**
     * The method last chosen, such as "qq", "wechat", "phone" or "more", read by showError to
     * decide between inline text and toasts.
     */
    String currentLoginType;

    VerifyListener listener;

    public VerifyPhoneDialog(Activity activity) {
        super(activity, R.style.Dialog_Fullscreen_StatusBar_push_animations);
        this.activity = activity;

    }

    /**
     * Inflates the page, wires every clickable view to onClick, and keeps the confirm button's
     * state in step with the code field.
     */
    private void initViews(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.home_roaming_confirm_phone_page, null);

        progressBar = contentView.findViewById(R.id.home_roaming_login_progressBar);
        scrollView = (ScrollView) contentView.findViewById(R.id.home_roaming_login_scrollview);
        verifyPhoneLayout = contentView.findViewById(R.id.home_login_verify_phone_layout);
        phoneHintView = (TextView) contentView.findViewById(R.id.home_roaming_login_phone_hint);
        resendView = (TextView) contentView.findViewById(R.id.home_roaming_login_resend);
        errorView = (TextView) contentView.findViewById(R.id.home_roaming_login_error);
        codeInput = (EditText) contentView.findViewById(R.id.home_roaming_login_input_code);
        enableButton = (Button) contentView.findViewById(R.id.home_roaming_login_enable_button);
        toThirdVerifyView = (TextView) contentView.findViewById(R.id.home_login_to_third_verify);

        verifyThirdLayout = contentView.findViewById(R.id.home_login_verify_third_layout);
        qqView = contentView.findViewById(R.id.home_login_verify_qq);
        weixinView = contentView.findViewById(R.id.home_login_verify_weixin);
        toPhoneVerifyView = (TextView) contentView.findViewById(R.id.home_login_to_phone_verify);

        // Masks the phone by formatting only its first three characters and everything from index
        // 7 on, so the phone needs at least 7 characters. For an 11-digit number, digits 3 to 6
        // are left out.
        phoneHintView.setText(String.format(context.getString(R.string.public_login_input_verify_code), userResult.phone.substring(0, 3), userResult.phone.substring(7)));

        enableButton.setOnClickListener(this);
        resendView.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        qqView.setOnClickListener(this);
        weixinView.setOnClickListener(this);
        toPhoneVerifyView.setOnClickListener(this);
        toThirdVerifyView.setOnClickListener(this);

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus usually means the keyboard is opening, so the scroll is adjusted
                // to keep the confirm button in view.
                if (hasFocus){
                    adjustScrollForKeyboard();
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the last error message. The button is enabled only while the
                // field holds at least one character, whitespace included, even though submit
                // trims the code.
                errorView.setText("");
                if (s.toString().length() > 0) {
                    enableButton.setEnabled(true);
                    enableButton.setTextColor(activity.getResources().getColor(R.color.white));
                } else {
                    enableButton.setEnabled(false);
                    enableButton.setTextColor(activity.getResources().getColor(R.color.home_login_button_disable));
                }
            }
        });


        contentView.findViewById(R.id.back).setOnClickListener(this);

        setContentView(contentView);
        // 10dp converted to pixels, for example 30px at density 3, kept as a gap below the confirm
        // button.
        scrollMargin = (int) (DisplayUtil.getDensity(context) * 10.0F);
    }

    /**
     * Acts only on the phone page. The 300 ms delay gives the keyboard time to resize the window.
     * The positions used are the ones captured in showPhoneVerify, not measured again here.
     */
    private void adjustScrollForKeyboard() {

        if (!phoneVerifyShown){
            return ;
        }

        // Scroll so that the confirm button stays visible above the keyboard
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int scrollBottom = scrollLocation[1] + scrollView.getHeight();
                int buttonBottom = buttonLocation[1] + enableButton.getHeight();
                int offset = scrollBottom - (buttonBottom + scrollMargin);
                // Example: a scroll view at y=100 that is 800 high has its bottom at 900. A button
                // at y=850 that is 120 high has its bottom at 970, and with a 30px margin the
                // offset is 900-1000=-100. The view then scrolls to 100 unless it is already
                // scrolled at least that far.
                if (offset < 0 && scrollView.getScrollY() < Math.abs(offset)) {
                    scrollView.smoothScrollTo(0, Math.abs(offset));
                }
            }
        }, 300);
    }

    /**
     * Switches to the third-party page and shows only the given type's button. Any other type
     * leaves both button visibilities unchanged.
     */
    private void showVerifyOptions(String type) {
        resetVerifyState();
        verifyPhoneLayout.setVisibility(View.GONE);
        verifyThirdLayout.setVisibility(View.VISIBLE);
        if ("qq".equals(type)) {
            qqSelected = true;
            qqView.setVisibility(View.VISIBLE);
            weixinView.setVisibility(View.GONE);
        } else if ("wechat".equals(type)) {
            wechatSelected = true;
            qqView.setVisibility(View.GONE);
            weixinView.setVisibility(View.VISIBLE);
        }

        // The link tag drives the shared click case in onClick. It is "more", which opens the
        // options dialog, when both third-party types exist; otherwise it is "phone", which goes
        // back to the code page.
        if (wechatAvailable && qqAvailable) {
            toPhoneVerifyView.setText(R.string.public_verify_by_more);
            toPhoneVerifyView.setTag("more");
        } else {
            toPhoneVerifyView.setTag("phone");
            toPhoneVerifyView.setText(R.string.public_verify_by_phone);
        }
    }

    private void loadVerifyTypes() {
        // A missing or empty check list shows a toast and closes the dialog instead of opening a
        // page.
        if (userResult == null || userResult.double_check_types == null || userResult.double_check_types.isEmpty()) {
            ToastUtil.showToast("安全锁信息获取失败");
            dismiss();
        } else {
            wechatAvailable = userResult.double_check_types.contains("wechat");
            qqAvailable = userResult.double_check_types.contains("qq");

            // Wechat takes priority over qq. A list holding neither opens the phone page.
            if (wechatAvailable) {
                showVerifyOptions("wechat");
            } else if (qqAvailable) {
                showVerifyOptions("qq");
            } else {
                showPhoneVerify();
            }
        }
    }

    private void resetVerifyState() {
        phoneVerifyShown = false;
        qqSelected = false;
        wechatSelected = false;
    }

    /**
     * Shows the code entry page and sets the link to other methods. The link offers "more" when
     * both third-party types exist, the single available type otherwise, and is hidden when
     * neither is available.
     */
    private void showPhoneVerify() {
        resetVerifyState();
        phoneVerifyShown = true;
        verifyPhoneLayout.setVisibility(View.VISIBLE);
        verifyThirdLayout.setVisibility(View.GONE);

        if (wechatAvailable && qqAvailable) {
            toThirdVerifyView.setText(R.string.public_verify_by_more);
            toThirdVerifyView.setTag("more");
        } else if (qqAvailable) {
            toThirdVerifyView.setText(R.string.public_verify_by_qq);
            toThirdVerifyView.setTag("qq");
        } else if (wechatAvailable) {
            toThirdVerifyView.setText(R.string.public_verify_by_wechat);
            toThirdVerifyView.setTag("wechat");
        } else {
            toThirdVerifyView.setVisibility(View.GONE);
        }


        // Posted so the positions are read after the layout pass has placed the button and the
        // scroll view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                enableButton.getLocationOnScreen(buttonLocation);
                scrollView.getLocationOnScreen(scrollLocation);
                adjustScrollForKeyboard();
            }
        });
        // Send the first code automatically when the phone page is shown for the first time
        if (resendTimer == null) {
            // resendTimer is assigned only in startResendCountdown, so this automatic send repeats
            // on each return to the page until a countdown has been started. The click goes
            // through onClick, including its network check.
            resendView.performClick();
        }
    }

    /**
     * Locks the resend link for 60 seconds. onTick rounds up: 59400 ms left gives 59+1 = 60, so
     * the label counts from 60 down to 1 before onFinish makes the link clickable again.
     */
    public void startResendCountdown() {
        resendView.setClickable(false);
        resendView.setTextColor(Color.parseColor("#9b9b9b"));

        resendTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onFinish() {
                resendView.setClickable(true);
                resendView.setTextColor(getContext().getResources().getColor(R.color.home_login_resend_enable));
                resendView.setText(R.string.public_login_send_verify_code);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000 + 1;
                resendView.setText(String.format(getContext().getString(R.string.public_login_resend), second));
            }
        };
        resendTimer.start();
    }

    /**
     * The null check is there because progressBar exists only after onCreate has built the views.
     */
    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public void setUserResult(SelectUserResult userResult) {
        this.userResult = userResult;
    }

    /**
     * Turns a server error code into feedback. Any text containing "Exception" becomes a network
     * timeout toast. On the phone page, when the last attempt was neither qq nor wechat, the known
     * SMS codes get specific inline text. Any other code, including null, gets the generic failure
     * text.
     */
    public void showError(String error) {
        if (errorView != null) {
            // Cleared first so an earlier inline message does not linger when this error is
            // reported as a toast.
            errorView.setText("");
        }

        if (!TextUtils.isEmpty(error) && error.contains("Exception")) {
            ToastUtil.showToast(R.string.public_network_timeout);
        } else {

            int errorTextId = R.string.public_verify_fail;
            boolean thirdLogin = false;
            if (("qq".equals(currentLoginType) || "wechat".equals(currentLoginType))) {
                thirdLogin = true;
            }
            if (phoneVerifyShown && !thirdLogin && errorView != null) {
                if ("InvalidSMSCode".equalsIgnoreCase(error)) {
                    errorTextId = R.string.public_verify_code_error;
                } else if ("SMSLimitReached".equalsIgnoreCase(error)) {
                    errorTextId = R.string.public_login_verify_sms_limit_reached;
                } else if ("apiRateLimitExceede".equalsIgnoreCase(error)) {
                    errorTextId = R.string.public_api_rate_limit;
                }

                errorView.setText(errorTextId);

            } else {
                // thirdLogin guarantees that currentLoginType is "qq" or "wechat". Both are keys
                // in loginTypeLabels, so the lookup yields a resource id to name in the toast.
                if (thirdLogin && "SecondVerifyFail".equalsIgnoreCase(error)) {
                    ToastUtil.showToast(String.format(activity.getString(R.string.public_verify_no_bind),
                            activity.getString(LoginTypes.loginTypeLabels.get(currentLoginType))));
                } else {
                    ToastUtil.showToast(R.string.public_verify_fail);
                }


            }
        }
    }

    @Override
    public void dismiss() {
        // Hides the keyboard before closing so it does not stay open over the activity.
        InputMethodHelper.hideSoftInput(contentView);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back: {
                dismiss();
                break;
            }

            case R.id.home_login_to_third_verify:
            case R.id.home_login_to_phone_verify: {
                InputMethodHelper.hideSoftInput(v);
                // The tags set by showVerifyOptions and showPhoneVerify choose the action. A view
                // without a tag becomes the string "null", which matches no branch.
                currentLoginType = String.valueOf(v.getTag());
                if ("qq".equals(currentLoginType) || "wechat".equals(currentLoginType)) {
                    if (listener != null) {
                        listener.startThirdLogin(currentLoginType);
                    }
                } else if ("more".equals(currentLoginType)) {
                    // The options dialog lists only the methods not currently on screen, as chosen
                    // in ThirdLoginDialog.buildOptions.
                    ThirdLoginDialog dialog = new ThirdLoginDialog(activity);
                    dialog.show();
                } else if ("phone".equals(currentLoginType)) {
                    showPhoneVerify();
                }
                break;
            }


            case R.id.home_login_verify_qq: {
                currentLoginType = "qq";
                if (listener != null) {
                    listener.startThirdLogin("qq");
                }
                break;
            }

            case R.id.home_login_verify_weixin: {
                currentLoginType = "wechat";
                if (listener != null) {
                    listener.startThirdLogin("wechat");
                }
                break;
            }

            case R.id.home_roaming_login_resend: {
                // Without a network connection nothing is sent, and the current error text is left
                // as it is.
                if (!LoginUrlBuilder.checkNetwork(activity)) {
                    return;
                }
                // The listener is called here without a null check, so it must be set before this
                // path runs. That includes the automatic send in showPhoneVerify.
                listener.resendCode(userResult.phone);
                errorView.setText("");
                break;
            }

            case R.id.home_roaming_login_enable_button: {
                InputMethodHelper.hideSoftInput(v);
                // Recorded as "phone" so that a failure reported to showError appears inline on
                // this page.
                currentLoginType = "phone";
                listener.submitCode(userResult.phone, codeInput.getText().toString().trim());
                break;
            }

            case R.id.home_roaming_login_input_code:{
                adjustScrollForKeyboard();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the views must exist before loadVerifyTypes switches pages, and both
        // steps read userResult.
        initViews(getContext());
        loadVerifyTypes();
        LoginWebHelper.setSecureFlag(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the dialog regains focus and the note service reports a signed-in state, the host
        // activity is finished rather than just the dialog.
        if (hasFocus && WebLoginManager2.getInstance().isSignedIn()){
            activity.finish();
        }
    }

    /**
     * Callbacks the host implements. startThirdLogin receives "qq" or "wechat". resendCode and
     * submitCode receive the account phone, and submitCode also receives the trimmed code.
     */
    public interface VerifyListener {
        void startThirdLogin(String type);

        void resendCode(String phone);

        void submitCode(String phone, String code);
    }

    /**
     * Modeless picker that lists the verification methods other than the one on screen. It reads
     * the outer dialog's flags when it is created, so the current page must already be set.
     */
    private class ThirdLoginDialog extends CustomDialog {

        public ThirdLoginDialog(Context context) {
            super(context);
            setSectionVisibility(false, false, TouchType.modeless_dismiss);
        }

        /**
         * Builds one 60dp row. A click calls dismiss, records the type, and either opens the phone
         * page or passes the type to the listener.
         */
        private View createOption(Context context, final String type, int iconId, int stringId) {
            View item = LayoutInflater.from(context).inflate(R.layout.home_roaming_login_dialog_item, null);
            item.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 60.0F)));
            ImageView icon = (ImageView) item.findViewById(R.id.login_third_dialog_icon);
            TextView name = (TextView) item.findViewById(R.id.login_third_dialog_name);
            icon.setImageResource(iconId);
            name.setText(stringId);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    currentLoginType = type;
                    if ("phone".equals(type)) {
                        showPhoneVerify();
                    } else {
                        if (listener != null) {
                            listener.startThirdLogin(type);
                        }
                    }

                }
            });
            return item;
        }

        private void buildOptions(Context context) {
            LinearLayout optionLayout = new LinearLayout(context);
            optionLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            optionLayout.setOrientation(LinearLayout.VERTICAL);

            // Example: on the wechat page with both types available, the list holds qq and phone.
            // On the phone page it holds qq and wechat.
            if (!qqSelected && qqAvailable) {
                View qqItem = createOption(getContext(), "qq", R.drawable.home_roaming_login_qq, R.string.public_verify_by_qq);
                optionLayout.addView(qqItem);
            }
            if (!wechatSelected && wechatAvailable) {
                View wechatItem = createOption(getContext(), "wechat", R.drawable.home_roaming_login_wechat, R.string.public_verify_by_wechat);
                optionLayout.addView(wechatItem);
            }

            if (!phoneVerifyShown) {
                View phoneItem = createOption(getContext(), "phone", R.drawable.home_roaming_login_phone, R.string.public_verify_by_phone);
                optionLayout.addView(phoneItem);
            }

            setMessageView(optionLayout);


        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            buildOptions(getContext());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Same signed-in check as the outer dialog, so a completed sign-in is noticed while
            // this picker has focus.
            if (hasFocus && WebLoginManager2.getInstance().isSignedIn()){
                activity.finish();
            }
        }
    }

}
