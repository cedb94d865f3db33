/*
 * Re-exports two style ids from R as constants for the base classes.
 */
package cn.norvavio.note.base;

/**
 * Style ids used by the base classes.
 */
public final class StyleRes {

    public final static int Custom_Dialog = R.style.Custom_Dialog;
    public final static int PopupAnimation = R.style.PopupAnimation;

    private StyleRes() {
    }
}
