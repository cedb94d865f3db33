/*
 * Re-exports view ids under their own names so that code in this package reaches them through one
 * class.
 */
package cn.norvavio.note.base;

/**
 * View ids of the base layouts, as the base classes look them up.
 */
public final class IdRes {

    /**
     * The constants are listed in ASCII order of their names; customPanel, for example, comes
     * before custom_dialog_cardcontent because 'P' sorts before '_'.
     */
    public final static int bottom_layout = R.id.bottom_layout;
    public final static int bubble_bottom = R.id.bubble_bottom;
    public final static int bubble_content = R.id.bubble_content;
    public final static int calendar_bottom_dividing_view = R.id.calendar_bottom_dividing_view;
    public final static int calendar_bottom_shadow = R.id.calendar_bottom_shadow;
    public final static int cancel_layout = R.id.cancel_layout;
    public final static int custom = R.id.custom;
    public final static int customPanel = R.id.customPanel;
    public final static int custom_dialog_cardcontent = R.id.custom_dialog_cardcontent;
    public final static int custom_dialog_title = R.id.custom_dialog_title;
    public final static int dialog_background = R.id.dialog_background;
    public final static int dialog_bottom_layout = R.id.dialog_bottom_layout;
    public final static int dialog_button_negative = R.id.dialog_button_negative;
    public final static int dialog_button_neutral = R.id.dialog_button_neutral;
    public final static int dialog_button_positive = R.id.dialog_button_positive;
    public final static int dialog_button_positive_layout = R.id.dialog_button_positive_layout;
    public final static int dialog_cancel_text = R.id.dialog_cancel_text;
    public final static int dialog_cardview = R.id.dialog_cardview;
    public final static int dialog_content_layout = R.id.dialog_content_layout;
    public final static int dialog_description_divide = R.id.dialog_description_divide;
    public final static int dialog_description_text = R.id.dialog_description_text;
    public final static int dialog_ok_text = R.id.dialog_ok_text;
    public final static int dialog_scrollview = R.id.dialog_scrollview;
    public final static int dialog_title = R.id.dialog_title;
    public final static int footer_no_more = R.id.footer_no_more;
    public final static int footer_progressbar = R.id.footer_progressbar;
    public final static int home_number_0 = R.id.home_number_0;
    public final static int home_number_1 = R.id.home_number_1;
    public final static int home_number_2 = R.id.home_number_2;
    public final static int home_number_3 = R.id.home_number_3;
    public final static int home_number_4 = R.id.home_number_4;
    public final static int home_number_5 = R.id.home_number_5;
    public final static int home_number_6 = R.id.home_number_6;
    public final static int home_number_7 = R.id.home_number_7;
    public final static int home_number_8 = R.id.home_number_8;
    public final static int home_number_9 = R.id.home_number_9;
    public final static int home_number_del = R.id.home_number_del;
    public final static int home_passcode_back = R.id.home_passcode_back;
    public final static int indicator_0 = R.id.indicator_0;
    public final static int indicator_1 = R.id.indicator_1;
    public final static int indicator_2 = R.id.indicator_2;
    public final static int indicator_3 = R.id.indicator_3;
    public final static int month_layout = R.id.month_layout;
    public final static int note_remind_recycler_view = R.id.note_remind_recycler_view;
    public final static int ok_layout = R.id.ok_layout;
    public final static int passcode_delete_title_text = R.id.passcode_delete_title_text;
    public final static int passcode_hint_text = R.id.passcode_hint_text;
    public final static int passcode_indicator_layout = R.id.passcode_indicator_layout;
    public final static int passcode_title_layout = R.id.passcode_title_layout;
    public final static int passcode_title_text = R.id.passcode_title_text;
    public final static int passcode_wrong_hint_text = R.id.passcode_wrong_hint_text;
    public final static int public_date_day = R.id.public_date_day;
    public final static int public_date_time = R.id.public_date_time;
    public final static int public_day_wheel = R.id.public_day_wheel;
    public final static int public_hour_wheel = R.id.public_hour_wheel;
    public final static int public_minute_wheel = R.id.public_minute_wheel;
    public final static int public_remind_toggle = R.id.public_remind_toggle;
    public final static int public_remind_toggle_layout = R.id.public_remind_toggle_layout;
    public final static int text_popup_tv = R.id.text_popup_tv;
    public final static int view_pager = R.id.view_pager;
    public final static int week_layout = R.id.week_layout;

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private IdRes() {
    }
}
