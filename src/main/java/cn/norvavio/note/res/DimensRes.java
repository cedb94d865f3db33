/*
 * Holds two more dimen resource ids, both for the share dialog, as constants beside those in
 * Dimens, and cannot be instantiated.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's dimen resources, by the names its code uses.
 */
public final class DimensRes {
    private DimensRes() {
    }

    public static final int note_edit_share_dialog_height = R.dimen.note_edit_share_dialog_height;
    public static final int note_edit_share_dialog_horizontal_margin = R.dimen.note_edit_share_dialog_horizontal_margin;
}
