/*
 * Editor view for card mode. It shrinks its visible bounds by an adjustable invalid height and,
 * inside a KCardView, takes its height from KCardView.computeAvailableHeight. Back and Escape are
 * caught before the IME: the first press clears a selection, or else hides the keyboard, and only
 * when neither applies does the key pass on.
 */
package cn.norvavio.note.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * for card mode
 */
public class KCardModeInputView extends NoteEditView2 {

    /**
     * Pixels cut from the bottom of the visible bounds; set through setInvalidHeight.
     */
    private int invalidHeight;

    public KCardModeInputView(Context context) {
        super(context);
    }

    public KCardModeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setVisibleBounds(int l, int t, int r, int b) {
        // The bottom never rises above t + 1. For example t=0, b=100 and invalidHeight=150 gives
        // max(1, -50) = 1.
        int tt = t + 1;
        super.setVisibleBounds(l, t, r, Math.max(tt, b - invalidHeight));
    }

    /**
     * Down time of the last Back or Escape press handled here.
     */
    long lastDownTime;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (event.getDownTime() == lastDownTime) {
                    // the same key press arriving again is consumed
                    return true;
                }
                lastDownTime = event.getDownTime();
                if (clearPendingLayout()) {
                    return true;
                }
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Always passes changed=true, so the parent lays out as if the bounds changed.
        super.onLayout(true, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is replaced only when the parent is a KCardView.
        if (getParent() instanceof KCardView) {
            final int h = KCardView.computeAvailableHeight((View) getParent());
            setMeasuredDimension(getMeasuredWidth(), h);
        }
    }

    /**
     * Returns true when it consumed the press by clearing a selection or hiding the keyboard, and
     * false when there are no views or nothing to undo.
     */
    public boolean clearPendingLayout() {
        EditViews views = getViews();
        if (views == null) {
            return false;
        }
        if (views.hasSelection()) {
            views.clearSelection();
            return true;
        }
        if (isKeyboardShowing()) {
            handleBack();
            return true;
        }

        return false;
    }

    public void setInvalidHeight(int invalidHeight) {
        this.invalidHeight = invalidHeight;
    }

}
