/*
 * Routes touches on the edit view to the footer view of the note item under the finger.
 * onTouchDown picks the first item that has a content block and whose vertical span contains the
 * touch, and remembers that item's footer and top; the top is passed with every forwarded event.
 * Small moves are forwarded and switch the gesture into selecting mode. A move whose vertical
 * distance exceeds the touch slop switches it into scrolling mode instead, cancels the footer's
 * gesture and stops forwarding until the next press. A locked editor sets inactive, and then every
 * handler ignores the gesture.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.AudioItemView;
import cn.norvavio.note.edit.layout.NoteItem;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.ui.gesture.TouchGestureListener;

/**
 * 编辑视图手势监听器，把触摸事件转发给命中的条目视图
 */
public class CaretGestureListener extends TouchGestureListener {
    private final NoteEditView editor;
    private final SelectionGestureHandler longPressListener;
    private boolean scrolling = false; 
    private boolean selecting = false; 
    /**
     * System touch slop in pixels: the vertical distance that a single scroll callback must exceed
     * to count as scrolling.
     */
    private int touchSlop;

    private AudioItemView hitTarget;
    private int hitTop;
    private boolean inactive;

    public CaretGestureListener(NoteEditView editor, SelectionGestureHandler longPressListener) {
        super(editor, longPressListener);

        this.editor = editor;
        this.longPressListener = longPressListener;

        this.touchSlop = ViewConfiguration.get(editor.getContext()).getScaledTouchSlop();
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        // The base class's release handling still runs while inactive; only the forwarding and the
        // flag reset are skipped.
        if (inactive) {
            return;
        }

        AudioItemView hitTarget = this.hitTarget;
        if (hitTarget != null) {
            hitTarget.dispatchTouch(event, hitTop);
        }

        this.scrolling = false;
        this.selecting = false;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        inactive = editor.isLocked();
        if (inactive) {
            return false;
        }

        int noteCount = editor.getLayouts().getCount();
        scrolling = false;
        selecting = false;
        for (int i = 0; i < noteCount; ++i) {
            NoteItem noteItem = editor.getLayouts().getItem(i, false);
            if (noteItem.getNote().getContent().getBlock() == null) {
                continue;
            }
            int top = noteItem.getTop();
            int bottom = noteItem.getBottom();
            // Both edges are inclusive, so a touch on a shared boundary goes to the earlier item.
            if (top > event.getY() || bottom < event.getY()) {
                continue;
            }

            scrolling = false;
            hitTarget = noteItem.getFooter();
            hitTop = top;
            return true;
        }
        hitTarget = null;
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (inactive) {
            return false;
        }

        boolean consumed = false;
        if (hitTarget != null) {
            consumed = hitTarget.dispatchTouch(event, hitTop);
        }

        if (consumed) {
            scrolling = false;
        }
        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        longPressListener.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (inactive) {
            return false;
        }
        if (scrolling) {
            return false;
        }

        // Once selecting, every later move goes straight to the footer without another slop check.
        if (selecting && hitTarget != null) {
            hitTarget.dispatchTouch(e2, hitTop);
            return true;
        }

        if (Math.abs(distanceY) > touchSlop) {
            scrolling = true;

            markHandled();

            if (hitTarget != null) {
                // A synthetic cancel with zeroed time and coordinates ends the footer's gesture,
                // and it is recycled right after dispatch.
                MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                hitTarget.dispatchTouch(cancelEvent, 0);
                cancelEvent.recycle();
            }
            hitTarget = null;
            return false;
        } else if (hitTarget != null) {
            hitTarget.dispatchTouch(e2, hitTop);
            selecting = true;
            return true;
        } else {
            // With no target, scrolling falls back to the base listener.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
