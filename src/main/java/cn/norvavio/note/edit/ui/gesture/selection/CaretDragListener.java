/*
 * Lets the user drag the caret handle to move the insertion point. A gesture is accepted only when
 * its press lands in the attached CaretView's handle hit rect. Each move first updates the auto
 * scroller and, unless it is scrolling, calls moveCaretTo, which hit-tests the layout, sets the
 * note selection and redraws the caret. Release stops auto scrolling, schedules the handle hide
 * and passes the selection end to the editor. Every touch handler dereferences caretView, so
 * attachCaretView has to run first.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.view.MotionEvent;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout2.CaretPosition;
import cn.norvavio.note.edit.layout2.PointPosition;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.ui.gesture.TouchGestureListener;

/**
 * 插入符拖拽监听器
 */
public class CaretDragListener extends TouchGestureListener {
    private final SelectionGestureHandler listener; 
    private final NoteEditView editor; 
    private boolean dragging = false;

    private CaretView caretView; 

    public void attachCaretView(CaretView view) {
        this.caretView = view;
    }

    public CaretDragListener(NoteEditView view, SelectionGestureHandler listener) {
        super(view, listener);

        this.editor = view;
        this.listener = listener;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        return caretView.containsPoint(x, y);
    }

    @Override
    protected void onTouchMove(int pageX, int pageY) {
        // 自动滚动器
        listener.getAutoScroller().updateScroll(pageX, pageY);
        // On any move during which the auto scroller reports scrolling, the caret is left where it
        // is.
        if (listener.getAutoScroller().isScrolling()) {
            return;
        }

        if (dragging) {
            this.moveCaretTo(pageX, pageY);
        }
    }

    @Override
    protected void onTouchUp(int pageX, int pageY) {
        editor.getMenu().dismissActive();
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        listener.getAutoScroller().stopAutoScroll();

        // Only a visible caret schedules its handle hide and hands the current selection end to
        // the editor's input handling.
        if (caretView.isVisible()) {
            caretView.scheduleHide();

            editor.handleInput(editor.getNote().getSelection().getSelectionEnd());
        }

        dragging = false;
    }

    public void moveCaretTo(int x, int y) {
        int top = caretView.getCaretTopY();
        boolean down = top < y;

        int bottom = y;
        // Probes three handle offsets above the finger: with an offset of 20 and the finger at y
        // 500, the hit test runs at y 440.
        bottom -= (caretView.getCaretOffset() << 1) + caretView.getCaretOffset(); // 光标偏移

        CaretPosition hit = editor.getHitLocate().hitTestCaret(x, bottom);
        if (hit == null) {
            return;
        }

        if (!hit.isPlainPosition()) {
            return;
        }

        PointPosition caret = editor.getHitLocate().positionOf(hit);
        if (caret == null) {
            return;
        }

        bottom = caret.y + caret.height;
        // If the line found still reaches the finger (finger below the handle top) or the handle
        // top (otherwise), the hit test is retried just above the handle's top edge.
        if (bottom >= (down ? y : top)) {
            hit = editor.getHitLocate().hitTestCaret(x, top - 1);
            caret = hit != null
                    ? editor.getHitLocate().positionOf(hit)
                    : null;
        }

        if (hit == null || hit.matchesPosition(editor.getNote().getSelection().getSelectionEnd())) {
            return;
        }

        if (caret != null) {
            editor.getNote().getSelection().setSelection(hit.blockIndex, hit.offset);
            caretView.show(caret.x - caret.width / 2, caret.y, caret.height);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        dragging = caretView.containsPoint(x, y);
        if (dragging) {
            caretView.cancelBlink();
        }
        return dragging;
    }
}
