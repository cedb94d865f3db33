/*
 * Turns detector callbacks into three position hooks for subclasses: onTouchMove, onTouchUp and
 * onFlingEvent. It also carries a handled flag that AbstractTouchHandler clears on each down and
 * reads on later events.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.view.MotionEvent;

import cn.norvavio.note.edit.NoteEditView;

public class TouchGestureListener extends TouchInterceptor.TouchListener {

    private boolean handled = false;

    TouchGestureListener() {

    }

    protected TouchGestureListener(NoteEditView editView, SelectionGestureHandler selectionGestureHandler) {

    }

    protected void onTouchMove(int x, int y) {

    }

    protected void onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    }

    protected void onTouchUp(int x, int y) {

    }

    /**
     * After this call, AbstractTouchHandler.handleTouch returns false for the rest of the gesture,
     * until the next down clears the flag.
     */
    protected final void markHandled() {
        handled = true;
    }

    final boolean isHandled() {
        return handled;
    }

    final void resetHandled() {
        handled = false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    /**
     * During a double tap, moves and the up reach the same hooks as scrolls and single-tap ups, so
     * subclasses see one move and up path; coordinates are truncated to int.
     */
    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                break;
        }
        return super.onDoubleTapEvent(e);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        onFlingEvent(e1, e2, velocityX, velocityY);
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Unlike the other overrides it is not final, so subclasses may replace it; the hook gets the
     * current point from e2.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int x = (int) e2.getX();
        int y = (int) e2.getY();
        onTouchMove(x, y);
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        onTouchUp(x, y);
        return super.onSingleTapUp(e);
    }
}
