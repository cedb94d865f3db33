/*
 * Mirrors drawable resource ids from R.drawable as int constants of the same name that the editor
 * uses for its images. The values are ids, so code still has to resolve them, for example with
 * setImageResource or Resources.getDrawable, to get an image.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's drawable resources, by the names its code uses.
 */
public final class DrawableRes {
    /**
     * Private and empty, so the class is never instantiated and only serves as a holder of static
     * constants.
     */
    private DrawableRes() {
    }

    public static final int ic_note_preview_restore = R.drawable.ic_note_preview_restore;
    public static final int ic_note_preview_shift_delete = R.drawable.ic_note_preview_shift_delete;
    public static final int note_edit_audio_loading = R.drawable.note_edit_audio_loading;
    public static final int note_edit_back = R.drawable.note_edit_back;
    /**
     * Renaming a drawable file changes its R.drawable field, so the matching line here must change
     * with it or the build fails.
     */
    public static final int note_edit_background = R.drawable.note_edit_background;
    public static final int note_edit_checklist = R.drawable.note_edit_checklist;
    public static final int note_edit_conflict_tab_underline_selector = R.drawable.note_edit_conflict_tab_underline_selector;
    public static final int note_edit_context_op_bar_item_selector = R.drawable.note_edit_context_op_bar_item_selector;
    public static final int note_edit_format = R.drawable.note_edit_format;
    public static final int note_edit_format_bg_repeat = R.drawable.note_edit_format_bg_repeat;
    public static final int note_edit_image_no_exist = R.drawable.note_edit_image_no_exist;
    public static final int note_edit_keyboard = R.drawable.note_edit_keyboard;
    public static final int note_edit_pic = R.drawable.note_edit_pic;
    public static final int note_edit_picture_camera = R.drawable.note_edit_picture_camera;
    public static final int note_edit_picture_drawable = R.drawable.note_edit_picture_drawable;
    public static final int note_edit_picture_more = R.drawable.note_edit_picture_more;
    public static final int note_edit_pop_bg_black = R.drawable.note_edit_pop_bg_black;
    public static final int note_edit_recover = R.drawable.note_edit_recover;
    public static final int note_edit_recycle = R.drawable.note_edit_recycle;
    public static final int note_edit_share = R.drawable.note_edit_share;
    public static final int note_edit_share_button_selector = R.drawable.note_edit_share_button_selector;
    public static final int note_edit_share_local = R.drawable.note_edit_share_local;
    public static final int note_edit_share_logo_icon = R.drawable.note_edit_share_logo_icon;
    public static final int note_edit_share_shadow = R.drawable.note_edit_share_shadow;
    public static final int note_edit_start_record_audio = R.drawable.note_edit_start_record_audio;
    public static final int note_edit_statistic = R.drawable.note_edit_statistic;
    public static final int note_edit_stick = R.drawable.note_edit_stick;
    public static final int note_edit_stick_cancel = R.drawable.note_edit_stick_cancel;
    public static final int note_edit_toolbar_group_selector = R.drawable.note_edit_toolbar_group_selector;
    public static final int note_edit_toolbar_remind_selector = R.drawable.note_edit_toolbar_remind_selector;
    public static final int public_back = R.drawable.public_back;
    public static final int public_more_icon = R.drawable.public_more_icon;
    /**
     * The public_ entries come from the same R.drawable table as the note_edit_ ones, and all
     * constants are kept in alphabetical order.
     */
    public static final int public_more_popup_bg = R.drawable.public_more_popup_bg;
}
