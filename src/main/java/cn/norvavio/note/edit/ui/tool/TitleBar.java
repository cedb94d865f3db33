/*
 * Wires the note editor's title bar: init takes the editor and an inflated root view, looks up
 * seven buttons, routes them all to one click listener and applies themed icons. Each click
 * dispatches a command to the editor's command center, and some also record a statistic.
 * setPreviewMode switches between the normal set (group, remind, share, more) and the preview set
 * (restore, shift delete), while back stays visible in both. refreshGroupState and
 * refreshRemindState copy editor state into the selected flag of the group and remind buttons.
 */
package cn.norvavio.note.edit.ui.tool;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.edit.NoteEditView2;

/**
 * 编辑界面Title ToolBar
 */
public class TitleBar {
    private NoteEditView2 editor;
    private View rootView;

    private ImageView backButton;
    private ImageView groupButton;
    private ImageView remindButton;
    private ImageView shareButton;
    private ImageView moreButton;

    private ImageView restoreButton;
    private ImageView shiftDeleteButton;

    /**
     * Remind and group use selector drawables, so the selected flag set by the refresh methods
     * changes how they look.
     */
    private void applyTheme() {
        backButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_back, ITheme.FillingColor.seven));
        remindButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_toolbar_remind_selector, ITheme.FillingColor.seven));
        groupButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_toolbar_group_selector, ITheme.FillingColor.seven));
        shareButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_share, ITheme.FillingColor.seven));
        moreButton.setImageDrawable(ITheme.getDrawable(DrawableRes.public_more_icon, ITheme.FillingColor.seven));

        restoreButton.setImageDrawable(ITheme.getDrawable(DrawableRes.ic_note_preview_restore, ITheme.FillingColor.seven));
        shiftDeleteButton.setImageDrawable(ITheme.getDrawable(DrawableRes.ic_note_preview_shift_delete, ITheme.FillingColor.seven));
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Must run before setPreviewMode, showMoreMenu or the refresh methods have any effect on the
     * buttons, because those methods read the fields set here.
     */
    public void init(NoteEditView2 editor_, View rootView_) {
        editor = editor_;
        rootView = rootView_;

        rootView.setBackgroundDrawable(ITheme.getDrawable(DrawableRes.note_edit_background, ITheme.FillingColor.one));
        backButton = (ImageView) rootView.findViewById(IdRes.note_edit_title_back);
        backButton.setOnClickListener(clickListener);

        remindButton = (ImageView) rootView.findViewById(IdRes.note_edit_title_remind);
        remindButton.setOnClickListener(clickListener);
        groupButton = (ImageView) rootView.findViewById(IdRes.note_edit_title_group);
        groupButton.setOnClickListener(clickListener);
        shareButton = (ImageView) rootView.findViewById(IdRes.note_edit_title_share);
        shareButton.setOnClickListener(clickListener);
        moreButton = (ImageView) rootView.findViewById(IdRes.note_edit_title_more);
        moreButton.setOnClickListener(clickListener);

        restoreButton = (ImageView) rootView.findViewById(IdRes.note_preview_title_restore);
        restoreButton.setOnClickListener(clickListener);
        shiftDeleteButton = (ImageView) rootView.findViewById(IdRes.note_preview_title_delete);
        shiftDeleteButton.setOnClickListener(clickListener);

        applyTheme();
    }

    /**
     * true shows only restore and shift delete beside back; false shows the normal editing buttons
     * and hides the preview pair.
     */
    public void setPreviewMode(boolean previesMode) {
        //是预览模式
        if (previesMode) {
            groupButton.setVisibility(View.GONE);
            remindButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);

            restoreButton.setVisibility(View.VISIBLE);
            shiftDeleteButton.setVisibility(View.VISIBLE);
        } else {
            groupButton.setVisibility(View.VISIBLE);
            remindButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            restoreButton.setVisibility(View.GONE);
            shiftDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only group, remind, more and share record a statistic; back, restore and shift delete only
     * dispatch their command.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == IdRes.note_edit_title_back) {
                editor.getCommandCenter().dispatchCommand("ID_EXIT");
            } else if (v.getId() == IdRes.note_edit_title_group) {
                editor.getCommandCenter().dispatchCommand("ID_GROUP");
                Statistics.recordEvent("edit_click_group_button");
            } else if (v.getId() == IdRes.note_edit_title_remind) {
                editor.getCommandCenter().dispatchCommand("ID_CLICK_REMIND");
                Statistics.recordEvent("edit_click_calendar_button");
            } else if (v.getId() == IdRes.note_edit_title_more) {
                editor.getCommandCenter().dispatchCommand("ID_CLICK_MORE");
                Statistics.recordEvent("edit_more");
            } else if (v.getId() == IdRes.note_edit_title_export) {
                editor.getCommandCenter().dispatchCommand("ID_CLICK_EXPORT_TEST");
            }
            else if (v.getId() == IdRes.note_edit_title_share) {
                editor.getCommandCenter().dispatchCommand("ID_CLICK_SHARE");
                Statistics.recordEvent("edit_click_share_button");
            } else if (v.getId() == IdRes.note_preview_title_restore) {
                editor.getCommandCenter().dispatchCommand("ID_RESTORE");
            } else if (v.getId() == IdRes.note_preview_title_delete) {
                editor.getCommandCenter().dispatchCommand("ID_SHIFT_DELETE");
            }
        }
    };

    public void clearState() {
    }

    /**
     * A new popup each time, so it reads the current remind time and star state; the instance is
     * not kept, so it closes only through its own dismiss handling.
     */
    public void showMoreMenu() {
        MoreMenuPopup popup = new MoreMenuPopup(editor.getContext(), editor);
        popup.show(moreButton);
    }

    /**
     * The null check makes calls before init harmless. TextUtils.isEmpty treats both null and ""
     * as no group, which leaves the button unselected.
     */
    public void refreshGroupState() {
        if (groupButton != null) {
            if (TextUtils.isEmpty(editor.getGroupId())) {
                groupButton.setSelected(false);
            } else {
                groupButton.setSelected(true);
            }
        }
    }

    /**
     * Any nonzero remind time marks the button selected; 0 means no reminder.
     */
    public void refreshRemindState() {
        if (remindButton != null) {
            if (editor.getRemindTime() == 0) {
                remindButton.setSelected(false);
            } else {
                remindButton.setSelected(true);
            }
        }
    }
}
