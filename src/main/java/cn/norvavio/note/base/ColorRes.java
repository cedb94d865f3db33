/*
 * Holds named int constants in a class that cannot be instantiated, with no behaviour of its own.
 */
package cn.norvavio.note.base;

public final class ColorRes {
	/**
	 * Private constructor so the class is used only through its static fields.
	 */
	private ColorRes() {};

	/**
	 * These are compile-time constants, so the compiler copies the values into calling classes.
	 * Changing a value here means recompiling every class that reads it.
	 */
	public static final int public_title_color = 2131034286;
	public static final int public_background_color = 2131034278;
	public static final int public_dialog_description_divide_color = 2131034283;
	public static final int public_empty_text_color = 2131034285;
	public static final int public_dividing_line_color = 2131034284;
	/**
	 * The four swipe_refresh_layout constants hold consecutive values, numbered 1 to 4 in order.
	 */
	public static final int public_color_swipe_refresh_layout_1 = 2131034279;
	public static final int public_color_swipe_refresh_layout_2 = 2131034280;
	public static final int public_color_swipe_refresh_layout_3 = 2131034281;
	public static final int public_color_swipe_refresh_layout_4 = 2131034282;
	/**
	 * Constants with the phone_public prefix follow. Their values are not in name order.
	 */
	public static final int phone_public_list_press_color = 2131034269;
	public static final int phone_public_dialog_highlight_color = 2131034267;
	public static final int phone_public_dialog_title_text_color = 2131034268;
	public static final int phone_public_dialog_gray_text_color = 2131034266;
	public static final int phone_public_dialog_black_text_color = 2131034263;
	public static final int phone_public_dialog_bule_text_color = 2131034264;
	public static final int phone_public_dialog_button_text_color = 2131034265;
	public static final int font_setting_seekbar_color = 2131034187;
	public static final int crash_window_background = 2131034162;
	/**
	 * The colorAccent, colorPrimary and colorPrimaryDark values sit next to each other.
	 */
	public static final int colorAccent = 2131034158;
	public static final int colorPrimary = 2131034159;
	public static final int colorPrimaryDark = 2131034160;
	/**
	 * The abc_ group's values are out of order relative to their names, so no ordering between
	 * fields can be relied on.
	 */
	public static final int abc_input_method_navigation_guard = 2131034115;
	public static final int abc_search_url_text_normal = 2131034121;
	public static final int abc_search_url_text_pressed = 2131034122;
	public static final int abc_search_url_text_selected = 2131034123;
	public static final int abc_search_url_text = 2131034120;
	public static final int abc_background_cache_hint_selector_material_dark = 2131034112;
	public static final int abc_background_cache_hint_selector_material_light = 2131034113;
	public static final int abc_color_highlight_material = 2131034114;
	public static final int abc_primary_text_material_light = 2131034119;
	public static final int abc_primary_text_material_dark = 2131034118;
	public static final int abc_primary_text_disable_only_material_light = 2131034117;
	public static final int abc_primary_text_disable_only_material_dark = 2131034116;
	public static final int abc_secondary_text_material_dark = 2131034124;
	public static final int abc_secondary_text_material_light = 2131034125;
	public static final int accent_material_dark = 2131034129;
	public static final int accent_material_light = 2131034130;
	public static final int background_floating_material_dark = 2131034131;
	public static final int background_floating_material_light = 2131034132;
	public static final int background_material_dark = 2131034133;
	public static final int background_material_light = 2131034134;
	public static final int bright_foreground_disabled_material_dark = 2131034135;
	public static final int bright_foreground_disabled_material_light = 2131034136;
	public static final int bright_foreground_inverse_material_dark = 2131034137;
	public static final int bright_foreground_inverse_material_light = 2131034138;
	public static final int bright_foreground_material_dark = 2131034139;
	public static final int bright_foreground_material_light = 2131034140;
	public static final int button_material_dark = 2131034141;
	public static final int button_material_light = 2131034142;
	public static final int cardview_dark_background = 2131034154;
	public static final int cardview_light_background = 2131034155;
	public static final int cardview_shadow_end_color = 2131034156;
	public static final int cardview_shadow_start_color = 2131034157;
	public static final int design_fab_shadow_end_color = 2131034163;
	public static final int design_fab_shadow_mid_color = 2131034164;
	public static final int design_fab_shadow_start_color = 2131034165;
	public static final int design_fab_stroke_end_inner_color = 2131034166;
	public static final int design_fab_stroke_end_outer_color = 2131034167;
	public static final int design_fab_stroke_top_inner_color = 2131034168;
	public static final int design_fab_stroke_top_outer_color = 2131034169;
	public static final int design_snackbar_background_color = 2131034170;
	public static final int design_textinput_error_color_dark = 2131034171;
	public static final int design_textinput_error_color_light = 2131034172;
	public static final int dim_foreground_disabled_material_dark = 2131034180;
	public static final int dim_foreground_disabled_material_light = 2131034181;
	public static final int dim_foreground_material_dark = 2131034182;
	public static final int dim_foreground_material_light = 2131034183;
	public static final int foreground_material_dark = 2131034188;
	public static final int foreground_material_light = 2131034189;
	public static final int highlighted_text_material_dark = 2131034191;
	public static final int highlighted_text_material_light = 2131034192;
	public static final int hint_foreground_material_dark = 2131034193;
	public static final int hint_foreground_material_light = 2131034194;
	public static final int material_blue_grey_800 = 2131034206;
	public static final int material_blue_grey_900 = 2131034207;
	public static final int material_blue_grey_950 = 2131034208;
	public static final int material_deep_teal_200 = 2131034209;
	public static final int material_deep_teal_500 = 2131034210;
	public static final int material_grey_100 = 2131034211;
	public static final int material_grey_300 = 2131034212;
	public static final int material_grey_50 = 2131034213;
	public static final int material_grey_600 = 2131034214;
	public static final int material_grey_800 = 2131034215;
	public static final int material_grey_850 = 2131034216;
	public static final int material_grey_900 = 2131034217;
	public static final int primary_dark_material_dark = 2131034270;
	public static final int primary_dark_material_light = 2131034271;
	public static final int primary_material_dark = 2131034272;
	public static final int primary_material_light = 2131034273;
	public static final int primary_text_default_material_dark = 2131034274;
	public static final int primary_text_default_material_light = 2131034275;
	public static final int primary_text_disabled_material_dark = 2131034276;
	public static final int primary_text_disabled_material_light = 2131034277;
	public static final int ripple_material_dark = 2131034288;
	public static final int ripple_material_light = 2131034289;
	public static final int secondary_text_default_material_dark = 2131034292;
	public static final int secondary_text_default_material_light = 2131034293;
	public static final int secondary_text_disabled_material_dark = 2131034294;
	public static final int secondary_text_disabled_material_light = 2131034295;
	public static final int switch_thumb_disabled_material_dark = 2131034296;
	public static final int switch_thumb_disabled_material_light = 2131034297;
	public static final int switch_thumb_material_dark = 2131034298;
	public static final int switch_thumb_material_light = 2131034299;
	public static final int switch_thumb_normal_material_dark = 2131034300;
	public static final int switch_thumb_normal_material_light = 2131034301;
	/**
	 * Calendar constants follow, again with values not in declaration order.
	 */
	public static final int calendar_date_text_light = 2131034145;
	public static final int calendar_date_text_normal = 2131034146;
	public static final int calendar_date_text_high = 2131034144;
	public static final int calendar_date_today_bg_color = 2131034147;
	public static final int calendar_remind_color = 2131034150;
	public static final int calendar_data_text_festival = 2131034143;
	/**
	 * The dialog_item constants come next, covering normal, important and description variants.
	 */
	public static final int dialog_item_normal_background = 2131034178;
	public static final int dialog_item_important_background = 2131034176;
	public static final int dialog_item_description_background_color = 2131034173;
	public static final int dialog_item_description_text_color = 2131034175;
	public static final int dialog_item_description_divide_color = 2131034174;
	public static final int dialog_item_important_text_color = 2131034177;
	public static final int dialog_item_normal_text_color = 2131034179;
	/**
	 * The password constants are the last group, and no code in the class uses any field.
	 */
	public static final int password_text_select_color = 2131034260;
	public static final int password_title_bg_color = 2131034261;
	public static final int password_wrong_color = 2131034262;
}
