/*
 * Builds the settings screen: rows for feedback, reminder tips, about and logout, plus a back
 * button, all handled by one onClick method. onCreate binds the row views first and then tints
 * them from ITheme. Logging out goes through a network check, a confirmation dialog and an
 * asynchronous NoteServiceClient call. On success the title bar and colours are refreshed, and
 * that refresh hides the logout row because the row is shown only while a user is signed in.
 */
package cn.norvavio.note.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.material.LoadingDialog;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.me.AboutActivity;
import cn.norvavio.note.me.FeedbackActivity;
import cn.norvavio.note.me.RemindTipsActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView feedbackText;
    private View feedbackDivider;
    private TextView remindTipsText;
    private View remindTipsDivider;
    private TextView aboutText;
    private View aboutDivider;
    private TextView logoutText;
    private View logoutDivider;
    private NoteServiceClient noteClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);

        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        noteClient = NoteServiceClient.getInstance();

        // Order matters here: applyThemeColors uses the view fields that bindViews assigns, so
        // swapping these two calls would throw a NullPointerException.
        bindViews();
        applyThemeColors();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.public_about:
                intent = new Intent();
                intent.setClass(view.getContext(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback:
                intent = new Intent();
                intent.setClass(view.getContext(), FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.remind_tips:
                startActivity(new Intent(view.getContext(), RemindTipsActivity.class));
                Statistics.recordEvent("alarm_click_not_work");
                break;
            case R.id.logout:
                // A click while signed out is ignored, so logout() only runs when the client
                // reports a signed-in user.
                if (!noteClient.isSignIn()) {
                    return;
                }
                logout();
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Runs once logout succeeds. It redraws the common title bar and re-runs applyThemeColors,
     * whose sign-in check then hides the logout row and its divider.
     */
    private void refreshTitleBar() {
        CommonTitleBar titleBar = findViewById(R.id.common_title_bar);
        titleBar.refresh();
        applyThemeColors();
    }

    /**
     * Tints the background, title, back icon and each row's text and divider from the current
     * theme, passing ITheme both a fallback resource and a TxtColor/FillingColor slot. It also
     * sets the logout row's visibility, so calling it again after a sign-in change updates that
     * row.
     */
    private void applyThemeColors() {
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleTextView = findViewById(R.id.title_text);
        titleTextView.setTextColor(
                ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        View titleShadowView = findViewById(R.id.search_title_bar_shadow);
        // The title shadow shows only under the default theme and is removed from layout under any
        // other.
        titleShadowView.setVisibility(
                ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);

        backButton.setImageDrawable(
                ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));

        feedbackText.setTextColor(
                ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        feedbackDivider.setBackgroundColor(
                ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));

        remindTipsText.setTextColor(
                ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        remindTipsDivider.setBackgroundColor(
                ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));

        aboutText.setTextColor(
                ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        aboutDivider.setBackgroundColor(
                ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));

        // Signed out, the logout row and divider are set to GONE without tinting, since they are
        // not shown.
        if (noteClient.isSignIn()) {
            logoutText.setVisibility(View.VISIBLE);
            logoutDivider.setVisibility(View.VISIBLE);
            logoutText.setTextColor(
                    ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
            logoutDivider.setBackgroundColor(
                    ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        } else {
            logoutText.setVisibility(View.GONE);
            logoutDivider.setVisibility(View.GONE);
        }
    }

    /**
     * When offline, this shows a toast, records a statistic and stops before any dialog. Otherwise
     * it shows a confirmation dialog, and the dialog's runnable does the actual logout.
     */
    private void logout() {
        if (!NetworkUtil.isConnectedToNetwork(this)) {
            ToastUtil.showToast(R.string.public_network_invalid);
            Statistics.recordEvent("public_network_error");
            return;
        }

        NoteDialogs.showLogoutDialog(this, new Runnable() {
            @Override
            public void run() {
                SettingActivity activity = SettingActivity.this;
                if (activity == null) {
                    return;
                }

                final NoteServiceClient noteClient = SettingActivity.this.noteClient;

                // With no online user the runnable returns before the loading dialog is shown, so
                // there is nothing to dismiss.
                UserInfo user = noteClient.getOnlineUser();
                if (user == null) {
                    return;
                }

                LoadingDialog.show(activity);
                // Passes the user's token and id, with true as the third argument. Both outcomes
                // post their UI work through EventCenter, and each dismisses the LoadingDialog
                // shown just above, so it closes whether the call fails or succeeds; only success
                // refreshes the screen.
                noteClient.logout(user.getToken(), user.getId(), true, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String errorDesc) {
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
                                refreshTitleBar();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Looks up each row and its divider and makes this activity the listener for the rows and the
     * back button; the dividers get no click listener.
     */
    private void bindViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        feedbackText = findViewById(R.id.feedback);
        feedbackText.setOnClickListener(this);
        feedbackDivider = findViewById(R.id.feedback_toggle_divider);

        remindTipsText = findViewById(R.id.remind_tips);
        remindTipsText.setOnClickListener(this);
        remindTipsDivider = findViewById(R.id.remind_tips_divider);

        aboutText = findViewById(R.id.public_about);
        aboutText.setOnClickListener(this);
        aboutDivider = findViewById(R.id.about_devider);

        logoutText = findViewById(R.id.logout);
        logoutText.setOnClickListener(this);
        logoutDivider = findViewById(R.id.logout_divider);

        // Where Environment2 reports reminder tips unsupported, both the row and its divider are
        // set to GONE, so that row cannot be tapped.
        if (!Environment2.isRemindTipsSupported()) {
            remindTipsText.setVisibility(View.GONE);
            remindTipsDivider.setVisibility(View.GONE);
        }
    }
}
