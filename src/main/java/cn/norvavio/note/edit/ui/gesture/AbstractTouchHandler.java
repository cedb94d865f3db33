/*
 * Base for the edit view's gesture handlers. Each instance wraps its TouchGestureListener in a
 * LocalizedTouchListener adapter and drives a TouchGestureDetector with it, while subclasses draw
 * themselves and fill in bounds.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.norvavio.note.edit.NoteEditView;

public abstract class AbstractTouchHandler implements TouchInterceptor.GestureHandler {

    protected final SelectionGestureHandler owner;

    private final TouchGestureDetector detector;

    protected final NoteEditView editView;

    private final TouchInterceptor.LocalizedTouchListener adapter;

    private final TouchGestureListener gestureListener;

    /**
     * Filled in by subclasses; getBounds returns this same instance, not a copy.
     */
    protected final android.graphics.Rect bounds = new android.graphics.Rect();

    public AbstractTouchHandler(NoteEditView editView, TouchGestureListener listener, SelectionGestureHandler owner) {
        this.owner = owner;
        this.editView = editView;
        gestureListener = listener;
        adapter = new TouchInterceptor.LocalizedTouchListener(editView, gestureListener);
        detector = new TouchGestureDetector(editView.getContext(), adapter);
    }

    @Override
    public TouchInterceptor.LocalizedTouchListener getListener() {
        return adapter;
    }

    public abstract void draw(Canvas canvas);

    protected void setAllowScrollDuringLongPress(boolean isAllow){
        detector.setAllowScrollDuringLongPress(isAllow);
    }

    /**
     * A down clears the listener's handled flag and returns whether the detector consumed the
     * event. For later events the result is true until the listener calls markHandled, and false
     * after that.
     */
    @Override
    public boolean handleTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureListener.resetHandled();
            return detector.onTouchEvent(event);
        } else {
            detector.onTouchEvent(event);
            return !gestureListener.isHandled();
        }
    }

    @Override
    public final void reset() {
        detector.reset();
    }

    public final Rect getBounds() {
        return bounds;
    }
}
