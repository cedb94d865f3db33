/*
 * Copies each color id from R.color into a constant of the same name, so editor code can refer to
 * this one class instead of R. The values are whatever ids the resource build assigns.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's color resources, by the names its code uses.
 */
public final class ColorRes {
    /**
     * Private and empty, so no code outside the class can create an instance; all members are
     * static.
     */
    private ColorRes() {
    }

    /**
     * Adding a color here needs a color resource with exactly the same name, or R.color lacks the
     * field and the build fails.
     */
    public static final int colorAccent = R.color.colorAccent;
    public static final int dialog_item_important_background = R.color.dialog_item_important_background;
    public static final int note_edit_conflict_tab_unselected = R.color.note_edit_conflict_tab_unselected;
    public static final int note_edit_context_bar_divider_color = R.color.note_edit_context_bar_divider_color;
    public static final int note_edit_context_bar_item = R.color.note_edit_context_bar_item;
    public static final int note_edit_default_text_color = R.color.note_edit_default_text_color;
    public static final int note_edit_empty_picture_bg_color = R.color.note_edit_empty_picture_bg_color;
    public static final int note_edit_format_list_divider_color = R.color.note_edit_format_list_divider_color;
    public static final int note_edit_picture_preset_item_bg_color = R.color.note_edit_picture_preset_item_bg_color;
    public static final int note_edit_popup_text = R.color.note_edit_popup_text;
    public static final int note_edit_remind_bg_color = R.color.note_edit_remind_bg_color;
    public static final int note_edit_remind_text_color = R.color.note_edit_remind_text_color;
    public static final int note_edit_scrollbar_color = R.color.note_edit_scrollbar_color;
    public static final int note_edit_selection_handler_color = R.color.note_edit_selection_handler_color;
    public static final int note_edit_share_background = R.color.note_edit_share_background;
    public static final int note_edit_share_border_color = R.color.note_edit_share_border_color;
    public static final int note_edit_share_logo_line_color = R.color.note_edit_share_logo_line_color;
    public static final int note_edit_share_logo_text_color = R.color.note_edit_share_logo_text_color;
    public static final int note_edit_title_text_color = R.color.note_edit_title_text_color;
    public static final int note_edit_title_text_gray_color = R.color.note_edit_title_text_gray_color;
    /**
     * Entries are in alphabetical order, and a duplicate name would fail compilation, since each
     * one is a field of this class.
     */
    public static final int phone_public_dialog_highlight_color = R.color.phone_public_dialog_highlight_color;
    public static final int public_background_color = R.color.public_background_color;
    public static final int public_dividing_line_color = R.color.public_dividing_line_color;
    public static final int public_title_color = R.color.public_title_color;
}
