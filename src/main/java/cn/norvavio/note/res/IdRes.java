/*
 * Mirrors view id resources from R.id as int constants of the same name, with a private
 * constructor so the class only holds constants. An id is only useful with a layout that contains
 * a view with that id. findViewById with an id that is absent from the searched view tree returns
 * null.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's id resources, by the names its code uses.
 */
public final class IdRes {
    private IdRes() {
    }

    /**
     * Short generic names such as back, icon, name, title and root come from the shared R.id
     * table, so several layouts can use the same id. A lookup finds a match only within the view
     * tree it is called on.
     */
    public static final int back = R.id.back;
    public static final int bottom_format = R.id.bottom_format;
    public static final int bottom_item_done = R.id.bottom_item_done;
    public static final int bottom_item_format = R.id.bottom_item_format;
    public static final int bottom_item_image = R.id.bottom_item_image;
    public static final int bottom_item_list = R.id.bottom_item_list;
    public static final int bottom_item_record = R.id.bottom_item_record;
    public static final int bottom_item_recover = R.id.bottom_item_recover;
    public static final int bottom_picture = R.id.bottom_picture;
    public static final int gridView = R.id.gridView;
    public static final int icon = R.id.icon;
    public static final int icon_recycle = R.id.icon_recycle;
    public static final int icon_statistic = R.id.icon_statistic;
    public static final int icon_stick = R.id.icon_stick;
    public static final int image_view = R.id.image_view;
    public static final int image_view_preset = R.id.image_view_preset;
    public static final int more_layout_root = R.id.more_layout_root;
    public static final int more_popup_divider1 = R.id.more_popup_divider1;
    public static final int more_popup_divider2 = R.id.more_popup_divider2;
    public static final int name = R.id.name;
    public static final int name_recycle = R.id.name_recycle;
    public static final int name_statistic = R.id.name_statistic;
    public static final int name_stick = R.id.name_stick;
    /**
     * The biu menu ids, its two dividers and bold, italic and underline, sit in alphabetical order
     * among the other note_edit_ ids rather than in a group.
     */
    public static final int note_edit_biu_menu_divider1 = R.id.note_edit_biu_menu_divider1;
    public static final int note_edit_biu_menu_divider2 = R.id.note_edit_biu_menu_divider2;
    public static final int note_edit_bold = R.id.note_edit_bold;
    /**
     * The conflict ids come in a local set and a cloud set, each with a tab, a tab text view and a
     * tab underline. That makes six ids besides the apply button and the content container.
     */
    public static final int note_edit_conflict_apply = R.id.note_edit_conflict_apply;
    public static final int note_edit_conflict_cloud_tab_underline = R.id.note_edit_conflict_cloud_tab_underline;
    public static final int note_edit_conflict_content_container = R.id.note_edit_conflict_content_container;
    public static final int note_edit_conflict_local_tab_underline = R.id.note_edit_conflict_local_tab_underline;
    public static final int note_edit_conflict_tab_cloud = R.id.note_edit_conflict_tab_cloud;
    public static final int note_edit_conflict_tab_cloud_textview = R.id.note_edit_conflict_tab_cloud_textview;
    public static final int note_edit_conflict_tab_local = R.id.note_edit_conflict_tab_local;
    public static final int note_edit_conflict_tab_local_textview = R.id.note_edit_conflict_tab_local_textview;
    public static final int note_edit_copy = R.id.note_edit_copy;
    public static final int note_edit_cut = R.id.note_edit_cut;
    /**
     * Only cut, delete and selectall have a _left_divider partner, three dividers in all; copy has
     * none here.
     */
    public static final int note_edit_cut_left_divider = R.id.note_edit_cut_left_divider;
    public static final int note_edit_delete = R.id.note_edit_delete;
    public static final int note_edit_delete_left_divider = R.id.note_edit_delete_left_divider;
    public static final int note_edit_italic = R.id.note_edit_italic;
    public static final int note_edit_picture_panel_divider = R.id.note_edit_picture_panel_divider;
    public static final int note_edit_recycle = R.id.note_edit_recycle;
    public static final int note_edit_selectall = R.id.note_edit_selectall;
    public static final int note_edit_selectall_left_divider = R.id.note_edit_selectall_left_divider;
    public static final int note_edit_share_preview = R.id.note_edit_share_preview;
    public static final int note_edit_share_share = R.id.note_edit_share_share;
    public static final int note_edit_statistic = R.id.note_edit_statistic;
    public static final int note_edit_stick = R.id.note_edit_stick;
    public static final int note_edit_title_back = R.id.note_edit_title_back;
    public static final int note_edit_title_export = R.id.note_edit_title_export;
    public static final int note_edit_title_group = R.id.note_edit_title_group;
    public static final int note_edit_title_more = R.id.note_edit_title_more;
    public static final int note_edit_title_remind = R.id.note_edit_title_remind;
    public static final int note_edit_title_share = R.id.note_edit_title_share;
    public static final int note_edit_underline = R.id.note_edit_underline;
    /**
     * The two preview title ids do not share the note_edit_title_ prefix, so a search for title
     * bar ids by that prefix misses them.
     */
    public static final int note_preview_title_delete = R.id.note_preview_title_delete;
    public static final int note_preview_title_restore = R.id.note_preview_title_restore;
    public static final int progressbar = R.id.progressbar;
    public static final int root = R.id.root;
    /**
     * root and rootLayout are two distinct ids, and using one where the layout declares the other
     * finds no view.
     */
    public static final int rootLayout = R.id.rootLayout;
    public static final int share_recycler = R.id.share_recycler;
    public static final int title = R.id.title;
    public static final int title_bar_bottom_shadow = R.id.title_bar_bottom_shadow;
}
