/*
 * Mirrors string resource ids from R.string as named int constants, so callers pass StringRes.x
 * wherever a string resource id is taken. Apart from these ids the class stores nothing, and the
 * private constructor blocks instances. The ints identify resources and are not text: they must be
 * resolved through a Context. Because the build assigns them, they should not be saved across
 * builds.
 */
package cn.norvavio.note.base;

/**
 * Each constant is read straight from R, so a misspelled or deleted string name fails the build on
 * this class rather than at the place where the string is shown.
 */
public final class StringRes {

    public final static int permission_request_btn = R.string.permission_request_btn ;
    public final static int permission_request_failed = R.string.permission_request_failed ;

    /**
     * These are the passcode messages. The home_ and public_ prefixes are only naming; all of them
     * live in the same R.string table and resolve the same way.
     */
    public final static int home_reenter_passcode = R.string.home_reenter_passcode;
    public final static int home_passcode_not_match = R.string.home_passcode_not_match;
    public final static int home_passcode_setting_password = R.string.home_passcode_setting_password;

    public final static int public_passcode_forget_password = R.string.public_passcode_forget_password;
    public static final int public_passcode_worry_forget_password = R.string.public_passcode_worry_forget_password;

    public final static int public_refresh = R.string.public_refresh;
    public final static int public_cancel = R.string.public_cancel;
    public final static int public_ok = R.string.public_ok;

    public final static int public_reLogin = R.string.public_reLogin;

    /**
     * These are network, sync and login failure messages. This class does not map errors to
     * messages, so the caller decides which id fits the failure it has seen.
     */
    public final static int public_network_invalid = R.string.public_network_invalid;
    public final static int public_network_exception = R.string.public_network_exception;
    public final static int public_network_timeout = R.string.public_network_timeout;
    public final static int public_sync_invalid = R.string.public_sync_invalid;
    public final static int public_user_not_login_dialog_title = R.string.public_user_not_login_dialog_title;
    public final static int public_user_not_login_dialog_message = R.string.public_user_not_login_dialog_message;

    public final static int public_remind = R.string.public_remind;

    /**
     * The remind-clear and set-remind ids are independent strings. Showing a full remind message
     * means combining them in the calling code.
     */
    public final static int public_remind_clear = R.string.public_remind_clear;
    public final static int public_remind_clear_tips = R.string.public_remind_clear_tips;
    public final static int public_set_remind_from_default = R.string.public_set_remind_from_default;
    public final static int public_set_remind_from_group = R.string.public_set_remind_from_group;

    public final static int public_space_not_enough = R.string.public_space_not_enough;


    // weekday names
    public final static int public_sunday = R.string.public_sunday;
    /**
     * Monday through Saturday follow Sunday in calendar order. They are separate fields, not an
     * array, so code that needs weekdays by index has to build its own list in the order it wants.
     */
    public final static int public_monday = R.string.public_monday;
    public final static int public_tuesday = R.string.public_tuesday;
    public final static int public_wednesday = R.string.public_wednesday;
    public final static int public_thursday = R.string.public_thursday;
    public final static int public_friday = R.string.public_friday;
    public final static int public_saturday = R.string.public_saturday;

    public static final int public_recycler_no_more_record = R.string.public_recycler_no_more_record;

    public static final int public_invalid_characters = R.string.public_invalid_characters;

    public static final int public_date = R.string.public_date;
    public static final int public_rename = R.string.public_rename;
    public static final int public_today = R.string.public_today;

    /**
     * These password prompt ids keep their mixed-case names exactly as the resources spell them,
     * since each field must match its R.string entry.
     */
    public static final int public_inputPasswd_no_colon = R.string.public_inputPasswd_no_colon;
    public static final int public_checkPasswdFaild = R.string.public_checkPasswdFaild;

    public static final int public_send = R.string.public_send;

    /**
     * From here down the ids carry support-library style names. They are aliased exactly like the
     * app's own strings and need no special handling.
     */
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_home_description_format = R.string.abc_action_bar_home_description_format;
    public static final int abc_action_bar_home_subtitle_description_format = R.string.abc_action_bar_home_subtitle_description_format;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
    public static final int bottom_sheet_behavior = R.string.bottom_sheet_behavior;
    public static final int character_counter_pattern = R.string.character_counter_pattern;
    public static final int appbar_scrolling_view_behavior = R.string.appbar_scrolling_view_behavior;

    /**
     * The private constructor leaves the static fields as the only way to use this class.
     */
    private StringRes() {
    }
}
