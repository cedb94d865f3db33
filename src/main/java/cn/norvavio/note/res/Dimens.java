/*
 * Mirrors dimension resource ids from R.dimen as int constants of the same name, with a private
 * constructor so the class only holds constants. The values are resource ids, not sizes, so code
 * must resolve them, for example through Resources.getDimensionPixelSize, to get pixels.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's dimen resources, by the names its code uses.
 */
public final class Dimens {
    private Dimens() {
    }

    /**
     * The numbered font sizes run from 1 to 7 and the spacings from 1 to 5. Code that picks one by
     * index must map the index to these fields itself, since there is no array here and an index
     * outside those ranges has no entry.
     */
    public static final int font_setting_font_size_1 = R.dimen.font_setting_font_size_1;
    public static final int font_setting_font_size_2 = R.dimen.font_setting_font_size_2;
    public static final int font_setting_font_size_3 = R.dimen.font_setting_font_size_3;
    public static final int font_setting_font_size_4 = R.dimen.font_setting_font_size_4;
    public static final int font_setting_font_size_5 = R.dimen.font_setting_font_size_5;
    public static final int font_setting_font_size_6 = R.dimen.font_setting_font_size_6;
    public static final int font_setting_font_size_7 = R.dimen.font_setting_font_size_7;
    public static final int font_setting_font_spacing_1 = R.dimen.font_setting_font_spacing_1;
    public static final int font_setting_font_spacing_2 = R.dimen.font_setting_font_spacing_2;
    public static final int font_setting_font_spacing_3 = R.dimen.font_setting_font_spacing_3;
    public static final int font_setting_font_spacing_4 = R.dimen.font_setting_font_spacing_4;
    public static final int font_setting_font_spacing_5 = R.dimen.font_setting_font_spacing_5;
    public static final int note_edit_bottom_layout_height = R.dimen.note_edit_bottom_layout_height;
    public static final int note_edit_bottom_panel_gridview_space = R.dimen.note_edit_bottom_panel_gridview_space;
    /**
     * Each constant is read from R.dimen, so renaming or removing the dimen resource breaks the
     * build here rather than at the place it is used.
     */
    public static final int note_edit_caret_cursor_drag_radius = R.dimen.note_edit_caret_cursor_drag_radius;
    public static final int note_edit_content_remind_text_size = R.dimen.note_edit_content_remind_text_size;
    public static final int note_edit_margin_leftright = R.dimen.note_edit_margin_leftright;
    public static final int note_edit_popup_right_margin = R.dimen.note_edit_popup_right_margin;
    public static final int note_edit_popup_top_margin = R.dimen.note_edit_popup_top_margin;
    public static final int note_edit_scroll_bar_margin_right = R.dimen.note_edit_scroll_bar_margin_right;
    public static final int note_edit_scroll_bar_width = R.dimen.note_edit_scroll_bar_width;
    public static final int note_edit_share_logo_gap_width = R.dimen.note_edit_share_logo_gap_width;
    public static final int note_edit_share_logo_line_length = R.dimen.note_edit_share_logo_line_length;
    public static final int note_edit_share_logo_text_size = R.dimen.note_edit_share_logo_text_size;
    public static final int note_edit_share_page_round_rect_radius = R.dimen.note_edit_share_page_round_rect_radius;
    /**
     * The share preview margins are four separate resources, one per side, so changing one side
     * leaves the other three as they are.
     */
    public static final int note_edit_share_preview_page_margin_bottom = R.dimen.note_edit_share_preview_page_margin_bottom;
    public static final int note_edit_share_preview_page_margin_left = R.dimen.note_edit_share_preview_page_margin_left;
    public static final int note_edit_share_preview_page_margin_right = R.dimen.note_edit_share_preview_page_margin_right;
    public static final int note_edit_share_preview_page_margin_top = R.dimen.note_edit_share_preview_page_margin_top;
    public static final int note_edit_title_line_space = R.dimen.note_edit_title_line_space;
}
