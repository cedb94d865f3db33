/*
 * Gathers layout resource ids from R.layout into one class of named int constants, so callers can
 * write LayoutRes.x in place of R.layout.x. The class holds no state and cannot be instantiated;
 * it is only a lookup table. The values are whatever the resource build assigns, so they can
 * change from one build to the next. Use them at runtime only and never store them.
 */
package cn.norvavio.note.base;

/**
 * Every field name matches its resource name exactly. Renaming or deleting a layout file therefore
 * breaks compilation here first, and a text search for a resource name finds both the XML and this
 * alias.
 */
public final class LayoutRes {

    /**
     * Each constant is a plain copy of the R.layout id, not a separate resource, so two names here
     * can never point at different versions of the same layout.
     */
    public final static int phone_home_passcode_layout_keyboard_v = R.layout.phone_home_passcode_layout_keyboard_v;
    public final static int phone_home_passcode_layout_topbar = R.layout.phone_home_passcode_layout_topbar;

    /**
     * The dialog layouts come in pad_ and phone_ forms, plus two bottom-bar orientations. Nothing
     * in this class chooses between them, so the caller must pick the id that fits its screen and
     * button arrangement.
     */
    public final static int pad_public_custom_dialog = R.layout.pad_public_custom_dialog;
    public final static int phone_public_custom_dialog = R.layout.phone_public_custom_dialog;
    public final static int phone_public_custom_dialog_bottom_layout_horizontal = R.layout.phone_public_custom_dialog_bottom_layout_horizontal;
    public final static int phone_public_custom_dialog_bottom_layout_vertical = R.layout.phone_public_custom_dialog_bottom_layout_vertical;

    /**
     * There are three ok/cancel variants. Each is a separate layout id rather than a style, so
     * switching variant means inflating a different layout, not changing an attribute.
     */
    public final static int public_dialog_ok_cancel_layout = R.layout.public_dialog_ok_cancel_layout;
    public final static int public_dialog_ok_cancel_scroll_layout = R.layout.public_dialog_ok_cancel_scroll_layout;
    public final static int public_dialog_ok_cancel_two_layout = R.layout.public_dialog_ok_cancel_two_layout;

    /**
     * The empty view, progress, list footer, remind and popup ids are single layouts with no pad_
     * or phone_ counterpart here, so every screen size inflates the same file.
     */
    public final static int public_empty_view = R.layout.public_empty_view;

    public final static int public_material_circle_progress_layout = R.layout.public_material_circle_progress_layout;

    public final static int public_recycler_list_footer = R.layout.public_recycler_list_footer;
    public final static int public_remind_layout = R.layout.public_remind_layout;

    public final static int public_text_popup_layout = R.layout.public_text_popup_layout;

    public final static int home_roaming_choose_account_item = R.layout.home_roaming_choose_account_item;

    /**
     * From here on the ids use support-library style names, but they resolve through this module's
     * own R like the entries above. Aliasing them here means callers never reference R.layout for
     * them directly.
     */
    public final static int support_simple_spinner_dropdown_item = R.layout.support_simple_spinner_dropdown_item;
    public final static int abc_action_bar_title_item = R.layout.abc_action_bar_title_item;
    public final static int abc_dialog_title_material = R.layout.abc_dialog_title_material;
    public final static int abc_action_bar_view_list_nav_layout = R.layout.abc_action_bar_view_list_nav_layout;
    public final static int abc_action_menu_layout = R.layout.abc_action_menu_layout;
    public final static int abc_action_menu_item_layout = R.layout.abc_action_menu_item_layout;
    public final static int abc_action_bar_up_container = R.layout.abc_action_bar_up_container;
    public final static int abc_screen_simple = R.layout.abc_screen_simple;
    public final static int abc_screen_simple_overlay_action_mode = R.layout.abc_screen_simple_overlay_action_mode;
    public final static int abc_screen_toolbar = R.layout.abc_screen_toolbar;
    public final static int abc_search_dropdown_item_icons_2line = R.layout.abc_search_dropdown_item_icons_2line;
    public final static int abc_search_view = R.layout.abc_search_view;
    public final static int abc_select_dialog_material = R.layout.abc_select_dialog_material;
    public final static int select_dialog_item_material = R.layout.select_dialog_item_material;
    public final static int select_dialog_multichoice_material = R.layout.select_dialog_multichoice_material;
    public final static int select_dialog_singlechoice_material = R.layout.select_dialog_singlechoice_material;
    public final static int caldendar_week_layout = R.layout.caldendar_week_layout;
    public final static int calendar_layout = R.layout.calendar_layout;
    public final static int calendar_month_layout = R.layout.calendar_month_layout;
    public final static int abc_activity_chooser_view = R.layout.abc_activity_chooser_view;
    public final static int abc_activity_chooser_view_list_item = R.layout.abc_activity_chooser_view_list_item;
    public final static int abc_expanded_menu_layout = R.layout.abc_expanded_menu_layout;
    public final static int abc_list_menu_item_layout = R.layout.abc_list_menu_item_layout;
    public final static int abc_list_menu_item_checkbox = R.layout.abc_list_menu_item_checkbox;
    public final static int abc_list_menu_item_icon = R.layout.abc_list_menu_item_icon;
    public final static int abc_list_menu_item_radio = R.layout.abc_list_menu_item_radio;
    public final static int abc_popup_menu_item_layout = R.layout.abc_popup_menu_item_layout;
    public final static int abc_screen_content_include = R.layout.abc_screen_content_include;
    public final static int design_menu_item_action_area = R.layout.design_menu_item_action_area;
    public final static int design_navigation_item = R.layout.design_navigation_item;
    public final static int design_navigation_item_header = R.layout.design_navigation_item_header;
    public final static int design_navigation_item_separator = R.layout.design_navigation_item_separator;
    public final static int design_navigation_item_subheader = R.layout.design_navigation_item_subheader;
    public final static int design_navigation_menu = R.layout.design_navigation_menu;
    public final static int design_navigation_menu_item = R.layout.design_navigation_menu_item;
    public final static int design_layout_snackbar = R.layout.design_layout_snackbar;
    public final static int design_layout_snackbar_include = R.layout.design_layout_snackbar_include;
    public final static int design_layout_tab_icon = R.layout.design_layout_tab_icon;
    public final static int design_layout_tab_text = R.layout.design_layout_tab_text;
    public final static int design_bottom_sheet_dialog = R.layout.design_bottom_sheet_dialog;
    public final static int abc_alert_dialog_button_bar_material = R.layout.abc_alert_dialog_button_bar_material;
    public final static int abc_alert_dialog_material = R.layout.abc_alert_dialog_material;
    public final static int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public final static int notification_template_part_time = R.layout.notification_template_part_time;
    public final static int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public final static int notification_media_action = R.layout.notification_media_action;
    public final static int notification_template_media = R.layout.notification_template_media;
    public final static int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public final static int notification_template_big_media = R.layout.notification_template_big_media;
    public final static int notification_template_lines = R.layout.notification_template_lines;
    public final static int abc_action_mode_close_item_material = R.layout.abc_action_mode_close_item_material;
    public final static int abc_action_mode_bar = R.layout.abc_action_mode_bar;

    /**
     * The private constructor leaves only static access: the class is a holder of constants, and
     * nothing outside can create an instance.
     */
    private LayoutRes() {
    }
}
