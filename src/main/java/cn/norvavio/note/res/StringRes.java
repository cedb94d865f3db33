/*
 * Mirrors string resource ids from R.string as int constants of the same name, used by the editor
 * for its prompts, tips and buttons; the private constructor keeps the class a pure holder. Each
 * value is an id, so the text comes from Context.getString or from passing the id to a method that
 * takes a string resource id.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's string resources, by the names its code uses.
 */
public final class StringRes {
    private StringRes() {
    }

    public static final int action_login = R.string.action_login;
    public static final int note_audio_recording_forbid_exit = R.string.note_audio_recording_forbid_exit;
    public static final int note_edit_cancel_stick = R.string.note_edit_cancel_stick;
    public static final int note_edit_conflict_tip = R.string.note_edit_conflict_tip;
    public static final int note_edit_conflict_view_update = R.string.note_edit_conflict_view_update;
    public static final int note_edit_preview_fail_tip = R.string.note_edit_preview_fail_tip;
    public static final int note_edit_stick = R.string.note_edit_stick;
    /**
     * The constant name must match the R.string field exactly, so renaming it means renaming the
     * resource and every caller too.
     */
    public static final int note_eidt_delete = R.string.note_eidt_delete;
    public static final int note_login_to_restore = R.string.note_login_to_restore;
    public static final int note_pic_save_space_not_enough = R.string.note_pic_save_space_not_enough;
    public static final int note_restore_login_fail = R.string.note_restore_login_fail;
    public static final int note_share_logo = R.string.note_share_logo;
    public static final int note_share_to_local = R.string.note_share_to_local;
    public static final int note_shift_delete_msg = R.string.note_shift_delete_msg;
    public static final int note_shift_deleted = R.string.note_shift_deleted;
    public static final int public_cancel = R.string.public_cancel;
    public static final int public_network_invalid = R.string.public_network_invalid;
    public static final int public_network_timeout = R.string.public_network_timeout;
    public static final int public_ok = R.string.public_ok;
    public static final int public_remind_clear_tips = R.string.public_remind_clear_tips;
    public static final int public_set_remind_from_default = R.string.public_set_remind_from_default;
    public static final int public_set_remind_from_group = R.string.public_set_remind_from_group;
    /**
     * The reminder tips are three separate resources, readme, readme_more and setting, and this
     * class makes no link between them.
     */
    public static final int remind_tips_readme = R.string.remind_tips_readme;
    public static final int remind_tips_readme_more = R.string.remind_tips_readme_more;
    public static final int remind_tips_setting = R.string.remind_tips_setting;
}
