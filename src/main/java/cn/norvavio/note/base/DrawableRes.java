/*
 * Re-exports two drawable ids under their own names from a constant class with no instances.
 */
package cn.norvavio.note.base;

/**
 * Drawable ids used by the base classes.
 */
public final class DrawableRes {

    public final static int bubble = R.drawable.bubble;
    public final static int bubble_bottom = R.drawable.bubble_bottom;

    private DrawableRes() {
    }
}
