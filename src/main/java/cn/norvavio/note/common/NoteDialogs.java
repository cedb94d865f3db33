/*
 * Builds the app's small popups and dialogs: a drop-down menu that dims the activity window while
 * it is open, a name-entry dialog shared by the new-group and rename flows, and login and logout
 * prompts. Dimming goes through animateWindowAlpha, which the popup calls when shown and again
 * when dismissed, and only outside night mode. The name dialog passes its trimmed text to a
 * Callback only when that text is non-empty, and it hides the soft keyboard before closing.
 */
package cn.norvavio.note.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.stat.Statistics;

public class NoteDialogs {

    public static PopupWindow createDropDownPopup(View anchor, final Activity activity) {
        // Measuring with UNSPECIFIED gives the view its natural size even before layout, so the
        // width rule below has a number to work with.
        anchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int minWidth = anchor.getResources().getDimensionPixelOffset(
                R.dimen.public_more_min_width);
        // The popup is at least as wide as the min-width dimension. With a measured width of 180
        // px and a minimum of 240 px the popup gets 240 px, while a 300 px view keeps 300 px.
        int width = anchor.getMeasuredWidth() >= minWidth ? anchor.getMeasuredWidth() : minWidth;
        // The anchor view itself is passed in as the popup's content view. The final true makes
        // the popup focusable, so it receives key events such as Back.
        PopupWindow popupWindow = new PopupWindow(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT, true) {
            @Override
            public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
                if (!ITheme.isNightMode()) {
                    // The fade to 0.95 starts before the popup appears. The dismiss listener below
                    // restores full opacity under the same night-mode check.
                    animateWindowAlpha(0.95f, activity);
                }
                super.showAsDropDown(anchor, xoff, yoff, gravity);
            }
        };
        popupWindow.setAnimationStyle(R.style.note_edit_popupview_animation_style);

        // A non-null background together with outside-touchable lets a tap outside the popup
        // dismiss it. That dismissal fires the listener that restores the window's opacity.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!ITheme.isNightMode()) {
                    animateWindowAlpha(1.0f, activity);
                }
            }
        });

        return popupWindow;
    }

    public static void animateWindowAlpha(float target, final Activity activity) {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        ValueAnimator valueAnimator = new ValueAnimator();
        // The animation starts from the window's current alpha rather than a fixed value, so a
        // fade to 1.0 begins wherever the previous fade left the window.
        valueAnimator.setFloatValues(attributes.alpha, target);
        valueAnimator.setDuration(100);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                float value = (float) anim.getAnimatedValue();
                // The same LayoutParams object is changed and reapplied on every frame;
                // setAttributes is what makes the window pick up the new alpha.
                attributes.alpha = value;
                window.setAttributes(attributes);
            }
        });
        valueAnimator.start();
    }

    /**
     * title is a string resource id, and text is the initial name, which is null for a new group.
     */
    private static void showGroupNameDialog(final Context activity, int title, String text, final Callback<String> callback) {
        final CustomDialog dialog = new CustomDialog(activity);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.new_group_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            editText.setSelection(text.length());
        }
        final TextView okView = (TextView) view.findViewById(R.id.ok);
        final Runnable updateOkColor = new Runnable() {
            @Override
            public void run() {
                // Whitespace-only input counts as empty, the same test the OK click handler
                // applies.
                String newName = editText.getText().toString().trim();
                okView.setTextColor(activity.getResources().getColor(
                        newName.length() == 0 ? R.color.new_rename_group_dialog_ok_disable_color :
                                R.color.new_rename_group_dialog_ok_normal_color));
            }
        };
        // Runs once up front so the OK color is right before any typing; for example, it shows the
        // disabled color for a new group's empty field.
        updateOkColor.run();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkColor.run();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(dialog);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty trimmed name leaves the dialog open and calls nothing. The disabled
                // color is only visual, so this check is what actually blocks the action.
                if (editText.getText().toString().trim().length() == 0) {
                    return;
                }
                hideKeyboard(dialog);
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(editText.getText().toString().trim());
                }
            }
        });
        dialog.clearCardPadding();
        dialog.clearPanelPadding();
        int dialogHeight = activity.getResources().getDimensionPixelOffset(R.dimen.new_rename_group_dialog_height);
        dialog.setMessageViewWithParams(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dialogHeight));

        // Asks for the soft keyboard to be shown when the dialog opens, which is why both buttons
        // hide it before dismissing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public static void showNewGroupDialog(final Context activity, final Callback<String> callback) {
        Statistics.recordEvent("home_click_new_group");
        showGroupNameDialog(activity, R.string.group_new, null, callback);
    }

    public static void showLoginDialog(final Context context, final Runnable onLogin) {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setMessageRes(R.string.theme_guide_login);
        // A null onLogin is accepted; the button then runs no action of its own.
        dialog.setPositiveButtonById(R.string.login, R.color.dialog_item_important_background, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onLogin != null) {
                    onLogin.run();
                }
            }
        });
        dialog.setNegativeButtonById(R.string.public_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Touches outside the prompt do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Statistics.recordEvent("theme_login_dialog");
    }

    public static void showRenameDialog(final Context activity, String name, final Callback<String> callback) {
        showGroupNameDialog(activity, R.string.public_rename, name, callback);
    }

    private static void hideKeyboard(Dialog dialog) {
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Uses the dialog's decor-view token because the keyboard is attached to the dialog
        // window, not to the activity behind it.
        imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showLogoutDialog(Context context, final Runnable onLogout) {
        final OkCancelDialog dialog = new OkCancelDialog(context) {
            // The empty override replaces whatever theme colouring OkCancelDialog applies in
            // applyThemeColors, for this one dialog only.
            @Override
            protected void applyThemeColors() {
            }
        };
        dialog.setDescriptionStyle();
        dialog.setDescription(context.getString(R.string.setting_logout_prompt));
        dialog.setOkText(context.getString(R.string.setting_logout));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onLogout runs.
                dialog.dismiss();
                if (onLogout != null) {
                    onLogout.run();
                }
            }
        });
        dialog.show();
    }

}
