/*
 * A drop-down popup under the editor's more button with three entries (recycle, stick and word
 * statistics). Each entry dispatches a command to the editor's command center, records a statistic
 * and closes the popup. The constructor builds the whole popup at once, reading the editor's
 * remind time and star state, so the stick label and icon show the state at construction time;
 * TitleBar creates a fresh instance for each opening. The shown flag is set by show and cleared by
 * dismiss or by the popup's own dismiss listener, so repeated show or dismiss calls do nothing.
 */
package cn.norvavio.note.edit.ui.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.res.StringRes;
import cn.norvavio.note.res.StyleRes;
import cn.norvavio.note.edit.NoteEditView;

/**
 * 编辑界面的更多弹出菜单
 */

public class MoreMenuPopup implements View.OnClickListener {
    private Context context;
    private NoteEditView editor;

    /**
     * True from show until the popup closes by any route; it guards show and dismiss against
     * repeat calls.
     */
    private boolean shown;
    private PopupWindow popup = null;

    public MoreMenuPopup(Context context, NoteEditView editor) {
        this.context = context;
        this.editor = editor;
        buildPopup();
    }

    /**
     * The stick entry is enabled only when the editor's remind time is 0. Then its label reads
     * stick when the star state is 0 and cancel-stick otherwise. With a reminder set, the whole
     * entry is disabled and the text stays as the layout defines it.
     */
    private void buildPopup() {
        shown = false;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutRes.note_edit_more_popup, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        view.findViewById(IdRes.note_edit_recycle).setOnClickListener(this);
        view.findViewById(IdRes.note_edit_stick).setOnClickListener(this);
        view.findViewById(IdRes.note_edit_statistic).setOnClickListener(this);
        TextView stickText = (TextView) view.findViewById(IdRes.name_stick);
        ImageView stickImg = (ImageView) view.findViewById(IdRes.icon_stick);
        RelativeLayout stickLayout = (RelativeLayout) view.findViewById(IdRes.note_edit_stick);
        // 有提醒功能 就不能置顶了
        if (editor.getRemindTime() == 0) {
            stickLayout.setEnabled(true);
            stickImg.setEnabled(true);
            stickText.setEnabled(true);
            if (editor.getStarState() == 0)
                stickText.setText(context.getText(StringRes.note_edit_stick));
            else
                stickText.setText(context.getText(StringRes.note_edit_cancel_stick));
        } else {
            stickLayout.setEnabled(false);
            stickImg.setEnabled(false);
            stickText.setEnabled(false);
        }

        // A measure spec of 0 is UNSPECIFIED in both directions, so the measured width is the
        // content's natural width, which becomes the popup width; the height wraps its content.
        view.measure(0, 0);
        popup = new PopupWindow(view, view.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable plus focus lets the PopupWindow close itself on outside touches or
        // the back key. Those closings bypass dismiss(), which is why the listener below clears
        // shown.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(true);
        popup.setAnimationStyle(StyleRes.note_edit_popupview_animation_style);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                shown = false;
            }
        });
        applyTheme(view);
    }

    /**
     * The icon follows the same rule as the label: the cancel icon appears only when there is no
     * reminder and the star state is nonzero, and the plain stick icon is used otherwise. All
     * three texts share one theme color, and both dividers share another.
     */
    private void applyTheme(View view) {
        ImageView recycleImg = (ImageView) view.findViewById(IdRes.icon_recycle);
        ImageView stickImg = (ImageView) view.findViewById(IdRes.icon_stick);
        ImageView statisticImg = (ImageView) view.findViewById(IdRes.icon_statistic);
        int iconStick = editor.getRemindTime() == 0 ?
                (editor.getStarState() == 0 ? DrawableRes.note_edit_stick : DrawableRes.note_edit_stick_cancel)
                : DrawableRes.note_edit_stick;
        Drawable stickDrawable = ITheme.getDrawable(iconStick, ITheme.TxtColor.one);
        Drawable recycleDrawable = ITheme.getDrawable(DrawableRes.note_edit_recycle, ITheme.TxtColor.one);
        Drawable statisticDrawable = ITheme.getDrawable(DrawableRes.note_edit_statistic, ITheme.TxtColor.one);
        recycleImg.setImageDrawable(recycleDrawable);
        stickImg.setImageDrawable(stickDrawable);
        statisticImg.setImageDrawable(statisticDrawable);

        TextView recycleText = (TextView) view.findViewById(IdRes.name_recycle);
        TextView stickText = (TextView) view.findViewById(IdRes.name_stick);
        TextView statisticText = (TextView) view.findViewById(IdRes.name_statistic);
        int text_color = ITheme.getColor(ColorRes.note_edit_popup_text, ITheme.TxtColor.one);
        recycleText.setTextColor(text_color);
        stickText.setTextColor(text_color);
        statisticText.setTextColor(text_color);

        View layoutDivider1 = view.findViewById(IdRes.more_popup_divider1);
        View layoutDivider2 = view.findViewById(IdRes.more_popup_divider2);
        int color = ITheme.getColor(ColorRes.public_dividing_line_color, ITheme.FillingColor.three);
        layoutDivider1.setBackgroundColor(color);
        layoutDivider2.setBackgroundColor(color);

        Drawable drawable = ITheme.getDrawable(DrawableRes.public_more_popup_bg, ITheme.FillingColor.twelve);
        View moreLayout = view.findViewById(IdRes.more_layout_root);
        moreLayout.setBackgroundDrawable(drawable);
    }

    /**
     * Closes only when shown is set, so a popup already closed by the system is not dismissed
     * twice.
     */
    public void dismiss() {
        if (shown) {
            popup.dismiss();
            shown = false;
        }
    }

    /**
     * The x and y offsets come from dimension resources and are measured from the anchor's
     * bottom-left corner.
     */
    public void show(View moreButton) {
        if (!shown) {
            popup.showAsDropDown(moreButton, context.getResources().getDimensionPixelOffset(Dimens.note_edit_popup_right_margin), context.getResources().getDimensionPixelOffset(Dimens.note_edit_popup_top_margin));
            shown = true;
        }
    }

    /**
     * Dispatches the command before closing, and closes even when the id matches no entry.
     */
    @Override
    public void onClick(View v) {
        String event = null;
        if (v.getId() == IdRes.note_edit_recycle) {
            editor.getCommandCenter().dispatchCommand("ID_DELETE_NOTE");
            event = "edit_click_delete_button";
        } else if (v.getId() == IdRes.note_edit_stick) {
            editor.getCommandCenter().dispatchCommand("ID_STICK_NOTE");
            event = "edit_stick";
        } else if (v.getId() == IdRes.note_edit_statistic) {
            editor.getCommandCenter().dispatchCommand("ID_GET_STATISTIC");
            event = "note_wordcount";
        }
        if (event != null) {
            Statistics.recordEvent(event);
        }
        dismiss();
    }
}
