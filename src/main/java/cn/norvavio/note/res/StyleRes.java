/*
 * Maps the editor's style names to the app's generated style ids, so callers reach them without
 * going through the R class.
 */
package cn.norvavio.note.res;

import cn.norvavio.note.R;

/**
 * The editor's style resources, by the names its code uses.
 */
public final class StyleRes {
    /**
     * Only static constants live here, so no instances are made.
     */
    private StyleRes() {
    }

    public static final int note_edit_popupview_animation_style = R.style.note_edit_popupview_animation_style;
}
