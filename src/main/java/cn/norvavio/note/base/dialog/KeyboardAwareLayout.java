/*
 * LinearLayout that forwards every size change to a listener and estimates from the window's
 * visible frame whether the soft keyboard is open.
 */
package cn.norvavio.note.base.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

/**
 * Full-window container of a dialog that tells its listener when its size changes (the soft
 * keyboard opening or closing, or a rotation) and can tell whether the keyboard covers part of it.
 */
public class KeyboardAwareLayout extends LinearLayout {

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged2();
    }

    private OnConfigurationChangedListener listener;

    public KeyboardAwareLayout(Context context) {
        super(context);
    }

    public void setOnSizeChangedListener(OnConfigurationChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The keyboard counts as shown when the visible part of the window is more than a quarter
     * shorter than the root view.
     */
    public boolean isKeyboardVisible() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int rootHeight = getRootView().getHeight();
        // Example: a root of 2000 px with 1200 px visible gives 800 > 500, so the keyboard counts
        // as shown; before layout the root height is 0 and the answer is false.
        return rootHeight > 0 && rootHeight - visible.height() > rootHeight / 4;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after super on every size change, including the first layout, when the old size
        // is 0.
        if (listener != null) {
            listener.onConfigurationChanged2();
        }
    }
}
