/*
 * Mirrors layout resource ids from R.layout as constants of the same name, used to inflate the
 * editor's menus, panels, preview and share views. The private constructor keeps the class a pure
 * holder of constants.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's layout resources, by the names its code uses.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int note_edit_audio_menu = R.layout.note_edit_audio_menu;
    public static final int note_edit_biu_menu = R.layout.note_edit_biu_menu;
    public static final int note_edit_conflict_layout = R.layout.note_edit_conflict_layout;
    public static final int note_edit_image_menu = R.layout.note_edit_image_menu;
    public static final int note_edit_more_popup = R.layout.note_edit_more_popup;
    public static final int note_edit_picture_item = R.layout.note_edit_picture_item;
    public static final int note_edit_picture_panel_layout = R.layout.note_edit_picture_panel_layout;
    public static final int note_edit_preview_activity = R.layout.note_edit_preview_activity;
    public static final int note_edit_share_content_item = R.layout.note_edit_share_content_item;
    public static final int note_edit_share_list = R.layout.note_edit_share_list;
    /**
     * note_editor_bottom is the one name without the note_edit_ prefix. The constant keeps the
     * resource's own name so that the two match.
     */
    public static final int note_editor_bottom = R.layout.note_editor_bottom;
}
