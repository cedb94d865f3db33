/*
 * Builds the profile tab, which shows the avatar, name or login prompt, a passcode toggle, and
 * rows for settings, recycle bin and general settings. onCreate takes the NoteServiceClient
 * singleton, and onAttach casts the host to MainTabController, so the host must implement it.
 * onCreateView keeps each row and divider and sends every row's clicks to onClick. onResume calls
 * refreshUserInfo to show the signed-in or signed-out state. Clicks start other screens, begin
 * logout, or open login for result; applyTheme recolours rows on activity creation and from
 * refreshView.
 */
package cn.norvavio.note.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LocaleUtils;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.material.LoadingDialog;
import cn.norvavio.note.base.passcode.PasscodeSetCodeActivity;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.passcode.PasscodeTurnOffActivity;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.main.MainTabController;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.recyclebin.RecycleBinActivity;
import cn.norvavio.note.setting.GeneralSettingActivity;
import cn.norvavio.note.setting.SettingActivity;

import com.bumptech.glide.Glide;

/**
 * user info page
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host tab controller set in onAttach; logout success asks it to refresh the tabs, and a
     * successful login result asks it to return to the first tab.
     */
    private MainTabController mainActivity;

    private TextView passwordText;

    private AppCompatCheckBox passwordToggle;

    private View passwordDivider;

    private TextView settingText;

    private View settingDivider;

    private TextView recycleBinText;

    private View recycleBinDivider;

    private TextView generalText;

    private View generalDivider;

    private ImageView avatarView;

    private TextView loginPromptText;

    private TextView usernameText;

    private NoteServiceClient serviceClient;

    /**
     * Wall-clock time of the last accepted passcode-toggle tap. It starts at 0, so the first tap
     * is always far more than 500 ms away and passes.
     */
    private long lastToggleClickTime = 0L;

    /**
     * Needs every view field from onCreateView, so it can only run once the view exists.
     */
    private void applyTheme() {
        passwordText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        // In the default theme, DST keeps the checkbox drawable's own colours and ignores the
        // tint; other themes tint it with SRC_IN using the filling colour below.
        passwordToggle.setSupportButtonTintMode(ITheme.isDefaultTheme() ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
        passwordToggle.setSupportButtonTintList(ColorStateList.valueOf(ITheme.getFillingColor(android.R.color.transparent, ITheme.FillingColor.eight)));
        passwordDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        settingText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        settingDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        recycleBinText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        recycleBinDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        generalText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        generalDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        loginPromptText.setTextColor(ITheme.getTxtColor(R.color.me_login_prompt, ITheme.TxtColor.one));
        usernameText.setTextColor(ITheme.getTxtColor(R.color.me_user_name, ITheme.TxtColor.one));
    }

    /**
     * Without a network connection it shows a toast, records "public_network_error" and opens no
     * dialog. Otherwise the dialog's confirm action does the logout.
     */
    private void logout() {
        if (!NetworkUtil.isConnectedToNetwork(getContext())){
            ToastUtil.showToast(R.string.public_network_invalid);
            Statistics.recordEvent("public_network_error");
            return;
        }
        NoteDialogs.showLogoutDialog(getContext(), new Runnable() {
            @Override
            public void run() {
                // The context is read only when the user confirms, because the fragment may have
                // detached while the dialog was open. A null context, or no online user, ends the
                // action with no loading dialog shown.
                final Context context = MeFragment.this.getContext();
                if (context == null) {
                    return;
                }
                UserInfo user = serviceClient.getOnlineUser();
                if (user == null) {
                    return;
                }
                LoadingDialog.show(context);
                // Logs out with the online user's token and id. Both callbacks pass their UI work
                // to EventCenter.post instead of changing views in the callback, and both close
                // the loading dialog.
                serviceClient.logout(user.getToken(), user.getId(),
                        true, new NoteServiceClient.ClientCallbackAdapter<Void>() {

                    @Override
                    public void onError(int errorCode, String message) {
                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                ToastUtil.showToast(R.string.setting_logout_fail);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                mainActivity.refreshTabs();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    /**
     * Uses getView(), so it must be called between onCreateView and the view's destruction.
     */
    public void refreshView() {
        applyTheme();
        CommonTitleBar titleBar = (CommonTitleBar)getView().findViewById(R.id.common_title_bar_me);
        titleBar.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds every row once and keeps it in a field; onClick tells the clickable rows apart by
        // view id.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.me_activity, null);
        passwordText = (TextView)rootView.findViewById(R.id.password_txt);
        passwordToggle = (AppCompatCheckBox) rootView.findViewById(R.id.password_toggle);
        passwordToggle.setOnClickListener(this);
        passwordDivider = rootView.findViewById(R.id.password_toggle_divider);
        settingText = (TextView)rootView.findViewById(R.id.me_setting);
        settingText.setOnClickListener(this);
        settingDivider = rootView.findViewById(R.id.setting_divider);
        recycleBinText = (TextView)rootView.findViewById(R.id.me_recyclebin);
        recycleBinText.setOnClickListener(this);
        recycleBinDivider = rootView.findViewById(R.id.recyclebin_divider);
        generalText = (TextView)rootView.findViewById(R.id.me_general);
        generalText.setOnClickListener(this);
        generalDivider = rootView.findViewById(R.id.general_divider);
        loginPromptText = (TextView)rootView.findViewById(R.id.login_prompt);
        loginPromptText.setOnClickListener(this);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        usernameText = (TextView)rootView.findViewById(R.id.username);
        return rootView;
    }

    /**
     * Request code 1 is the one the login branch of onClick passes. Only an OK result sends the
     * host to its first tab; other codes, such as the recycle bin's 105, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1 == requestCode
                && Activity.RESULT_OK == resultCode) {
            mainActivity.resetToFirstTab();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainTabController) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyTheme();
    }

    /**
     * Signed in: an avatar URL that is null or empty shows the default drawable; otherwise Glide
     * loads it as a centre-cropped bitmap with the default as placeholder. The login prompt is
     * hidden and the nick is shown. Signed out: default avatar, prompt shown, name hidden.
     */
    public void refreshUserInfo() {
        // This relies on serviceClient, which is set in onCreate() before this is called from the resume
        // path.
        if (serviceClient.isSignIn()) {
            UserInfo user = serviceClient.getOnlineUser();
            String avatarUrl = user.getAvatar();
            if(TextUtils.isEmpty(avatarUrl)) {
                avatarView.setImageResource(R.drawable.public_unlogin_avatar_big);
            } else {
                com.bumptech.glide.BitmapTypeRequest<String> request = Glide.with(getContext()).load(user.getAvatar()).asBitmap();
                request.centerCrop();
                request.placeholder(R.drawable.public_unlogin_avatar_big);
                request.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatarView) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the loaded bitmap in a circular drawable, so the avatar shows as a
                        // circle instead of the square bitmap the target would set.
                        RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(MeFragment.this.getResources(), resource);
                        circular.setCircular(true);
                        avatarView.setImageDrawable(circular);
                    }
                });
            }
            loginPromptText.setVisibility(View.GONE);
            usernameText.setVisibility(View.VISIBLE);
            usernameText.setText(user.getNick());
        } else {
            avatarView.setImageResource(R.drawable.public_unlogin_avatar_big);
            loginPromptText.setVisibility(View.VISIBLE);
            usernameText.setVisibility(View.GONE);
        }
        // Runs in both branches on every resume. After a passcode screen closes, the toggle
        // matches the stored passcode state again, whatever the tap itself flipped.
        passwordToggle.setChecked(PasscodeStore.isPasscodeSet());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceClient = NoteServiceClient.getInstance();
    }

    /**
     * Simple screen starts put an Intent in intent and launch it at the end. Branches that start
     * something themselves (login, account info, logout, recycle bin) leave it null.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.login_prompt:
        case R.id.avatar:
            if (serviceClient.isSignIn()) {
                // For a signed-in user, opens account info when LocaleUtils.isPlainLocale accepts
                // the user's id; otherwise the tap starts the logout flow.
                if (LocaleUtils.isPlainLocale(serviceClient.getOnlineUser().getId())) {
                    AccountInfoSettingActivity.start(getActivity());
                } else {
                    // logout
                    logout();
                }
            } else {
                LoginActivity.startFromFragment(this, 1);
            }
            break;
        case R.id.password_toggle:
            // ignore repeated taps within 500 ms
            if (Math.abs(System.currentTimeMillis() - lastToggleClickTime) < 500) {
                break;
            }
            // Only accepted taps update the timestamp. For example, a last tap at 10,000 ms makes
            // a tap at 10,300 ms (gap 300) ignored, while one at 10,600 ms is accepted and stored.
            lastToggleClickTime = System.currentTimeMillis();
            // With a passcode stored, the tap opens the turn-off screen; without one, it opens the
            // set-code screen.
            if (PasscodeStore.isPasscodeSet()) {
                intent = new Intent();
                intent.setClassName(getContext(), PasscodeTurnOffActivity.class.getName());
            } else {
                intent = new Intent(getContext().getApplicationContext(), PasscodeSetCodeActivity.class);
            }
            break;
        case R.id.me_recyclebin:
            // Signed-in users whose id LocaleUtils.isPlainLocale rejects get a toast instead.
            // Signed-out users and accepted ids open the bin with request code 105, and the open
            // is recorded as "recycle_tab".
            if (serviceClient.isSignIn() && !LocaleUtils.isPlainLocale(serviceClient.getOnlineUser().getId())) {
                ToastUtil.showToast(R.string.note_function_recyclebin_disable);
                break;
            }
            RecycleBinActivity.start(this, 105);
            Statistics.recordEvent("recycle_tab");
            break;
        case R.id.me_setting:
            intent = new Intent();
            intent.setClass(getContext(), SettingActivity.class);
            break;
        case R.id.me_general:
            intent = new Intent();
            intent.setClass(getContext(), GeneralSettingActivity.class);
            break;
        }
        // Stays null for a debounced tap, a self-starting branch or an unmatched id, so nothing
        // more is launched.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
