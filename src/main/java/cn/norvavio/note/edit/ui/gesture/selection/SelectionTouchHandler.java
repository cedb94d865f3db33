/*
 * Handles touches on an existing selection: dragging either handle reshapes the selection, while
 * touching the selected text switches to a scroll/tap mode. onDown() decides the mode and which
 * side is moving. onTouchMove() feeds the auto-scroller and calls selectAt(), which offsets the
 * touch and hit-tests it. adjustSelection() then orders, checks and applies the new bounds. The
 * onTouchUp overloads show menus, pass taps to the host or report the dragged side, and the
 * MotionEvent overload clears the per-gesture flags. setSelector() must be called before any
 * touch, since every path reads selector.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.view.MotionEvent;

import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout2.CaretPosition;
import cn.norvavio.note.edit.layout2.PointPosition;
import cn.norvavio.note.edit.layout2.SelectionRange;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.ui.gesture.TouchGestureListener;

public class SelectionTouchHandler extends TouchGestureListener {
    private final NoteEditView editor;
    private final SelectionGestureHandler host;
    private SelectionHandlesView selector;
    private int downX, downY;
    /**
     * When true, the dragged position replaces the side read from getSelectionEnd() and the
     * getCursor() side stays fixed. onDown() sets it to true when only the start handle is
     * touched.
     */
    private boolean selectingEnd = false;
    /**
     * Set in onDown() when the touch lands on selected text but on neither handle; such gestures
     * never call selectAt().
     */
    private boolean scrolling = false;
    /**
     * True while a handle grabbed in onDown() is being dragged; onTouchUp(MotionEvent) then
     * reports that side through handleInput().
     */
    private boolean pending = false;
    private boolean moved = false;
    private boolean menuWasShown = false;

    public SelectionTouchHandler(NoteEditView editor, SelectionGestureHandler handler) {
        super(editor, handler);
        this.editor = editor;
        this.host = handler;
    }

    private void adjustSelection(PointPosition pointPosition, CaretPosition caretPosition, int x, int y) {
        CaretPosition start, end;
        if (selectingEnd) {
            start = caretPosition;
            end = CaretPosition.fromPosition(getSelection().getCursor());
        } else {
            start = CaretPosition.fromPosition(getSelection().getSelectionEnd());
            end = caretPosition;
        }

        // start at or after end means the drag reached or crossed the fixed side. start == end
        // below compares object identity, not position.
        if (start.isAtOrAfter(end)) {
            boolean fixed = false;
            // This branch covers the boundary case: either both ends are the same object, or the
            // hit line's bottom equals the dragged handle's y while that handle is still under the
            // point one pixel below it.
            if (start == end || (pointPosition != null && pointPosition.y + pointPosition.height == selector.getHandleY(selectingEnd) && (selectingEnd ? selector.isTouchingEnd(pointPosition.x, pointPosition.y + 1) : selector.isTouchingStart(pointPosition.x, pointPosition.y + 1)))) {
                if (selectingEnd) {
                    if (start == end) {
                        // Moves the dragged side back one caret so the range cannot collapse, and
                        // gives up when there is nowhere to move.
                        start = editor.getHitLocate().moveBackward(end);
                        if (start == null) {
                            return;
                        }
                    }
                    // The drag switches sides only when the finger is on the other handle alone.
                    if (selector.isTouchingEnd(x, y) && !selector.isTouchingStart(x, y)) {
                        selectingEnd = !selectingEnd;
                        fixed = true;
                    }
                } else {
                    if (start == end) {
                        end = editor.getHitLocate().moveForward(start);
                        if (end == null) {
                            return;
                        }
                    }
                    if (selector.isTouchingStart(x, y) && !selector.isTouchingEnd(x, y)) {
                        selectingEnd = !selectingEnd;
                        fixed = true;
                    }
                }
            } else {
                // A clear crossing: the moving side flips, so the fixed end and the dragged end
                // trade roles.
                selectingEnd = !selectingEnd;
                fixed = true;
            }
            // Still unordered: after a flip the range is rebuilt one caret wide from the end that
            // stays; without a flip the two ends are simply swapped.
            if (start.isAtOrAfter(end)) {
                if (fixed) {
                    if (selectingEnd) {
                        end = editor.getHitLocate().moveForward(start);
                    } else {
                        start = editor.getHitLocate().moveBackward(end);
                    }
                } else {
                    CaretPosition temp = start;
                    start = end;
                    end = temp;
                }
            }
        }
        // moveForward() and moveBackward() may return null, which cancels the update.
        if (start == null || end == null) return;
        NoteEditor.TextPosition oldStart = getSelection().getSelectionEnd();
        NoteEditor.TextPosition oldEnd = getSelection().getCursor();
        // Bounds are applied only when one end changed, so repeated moves onto the same caret
        // don't refresh the handles.
        if (!start.matchesPosition(oldStart) || !end.matchesPosition(oldEnd)) {
            // When the first paragraph is a container, a range may not join block 0 with any other
            // block. Such a move is dropped and the old selection is kept.
            if (((KParagraph) editor.getNote().getParagraphs().get(0)).isContainer()) {
                if (start.blockIndex == 0 && end.blockIndex != 0) {
                    return;
                }
                if (start.blockIndex != 0 && end.blockIndex == 0) {
                    return;
                }
            }
            getSelection().applyStyle(start.blockIndex, start.offset, end.blockIndex, end.offset);
            // The handles are redrawn from the stored selection after applyStyle(), not from the
            // local start and end.
            SelectionRange selectionRange = editor.getHitLocate().selectionRange(getSelection().getSelectionEnd(), getSelection().getCursor());
            if (selectionRange != null) {
                selector.setHandlesVisible(true, false);
                selector.showSelection(selectionRange);
            }
        }
    }

    public void setSelector(SelectionHandlesView selector) {
        this.selector = selector;
    }

    private NoteEditor getSelection() {
        return editor.getNote().getSelection();
    }

    public void setSelectingEnd(boolean end) {
        this.selectingEnd = end;
    }

    @Override
    protected void onTouchMove(int x, int y) {
        moved = true;
        // While the auto-scroller is moving the view, hit-testing is skipped for this event.
        if (!scrolling) {
            host.getAutoScroller().updateScroll(x, y);
            if (host.getAutoScroller().isScrolling()) {
                return;
            }
            selectAt(x, y);
        } else {
            // In scroll mode only a mostly vertical move is marked handled. Example: moving from
            // (100, 100) to (110, 160) differs by 60 vertically against 10 horizontally.
            if (Math.abs(downY - y) > Math.abs(downX - x)) {
                markHandled();
            }
        }
    }

    @Override
    protected void onTouchUp(int x, int y) {
        NoteEditor selection = editor.getNote().getSelection();
        if (!scrolling) {
            // After a handle drag the context menu is reopened; the other branches handle a touch
            // that began on the selected text.
            editor.getMenu().showContextMenu();
        } else if (editor.isPreviewMode()) {
            CaretPosition pos = editor.getHitLocate().hitTestCaret(x, y);
            if (pos == null) return;
            // A hit at a block start is ignored instead of being passed to the host as a tap.
            if (pos.atBlockStart) return;
            host.handleTapAt(pos, true);
        } else if (selection.canUndo()) {
            selection.setSelection(0, 0);
            selection.setReadOnly(false);
            editor.getMenu().hideAll();
            host.hideAllHandles();
        } else {
            host.showViewBySelection(true, null);
        }
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        host.getAutoScroller().stopAutoScroll();
        if (!editor.getNote().getSelection().isEmpty()) {
            // menuWasShown comes from preview mode in onDown(), so in preview a non-empty
            // selection always gets its menu back. Otherwise the menu returns only after a handle
            // drag that actually moved.
            if (menuWasShown || (!scrolling && moved)) {
                editor.getMenu().showContextMenu();
            }
            if (pending) {
                // Reports the current position of the dragged side: getSelectionEnd() when
                // selectingEnd is true, otherwise getCursor().
                editor.handleInput(selectingEnd ? editor.getNote().getSelection().getSelectionEnd()
                        : editor.getNote().getSelection().getCursor());
            }
        }
        // Cleared so that leftover flags don't affect the next gesture; onDown() sets them again.
        scrolling = false;
        menuWasShown = false;
        moved = false;
        pending = false;
    }

    public void selectAt(int x, int y) {
        selector.getHandleY(selectingEnd);
        int handleOffset = selector.getHandleOffset(selectingEnd);
        // 命中位置按手柄偏移换算，原始触点仍用于手柄判断
        int hitY = y;
        // Below the handle top, the hit point moves up by three handle offsets but stays at least
        // one pixel under handleTop. Example: y 500, offset 20 and handleTop 300 give max(440,
        // 301) = 440.
        if (host.getHandleTop() < y) {
            hitY = Math.max(y - (handleOffset << 1) - handleOffset, host.getHandleTop()
                    + 1);
        }
        int hitX;
        // The horizontal shift goes right by one handle offset for selectingEnd and left
        // otherwise.
        if (selectingEnd)
            hitX = x + handleOffset;
        else
            hitX = x - handleOffset;
        CaretPosition pos = editor.getHitLocate().hitTestCaret(hitX, hitY);
        if (pos != null) {
            PointPosition pp = (pos != null) ? editor.getHitLocate().positionAt(pos.blockIndex,
                    pos.offset) : null;
            // pp is null when positionAt() finds nothing; adjustSelection() then skips the
            // line-bottom test.
            adjustSelection(pp, pos, x, y);
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        // Claims the gesture only when it starts on one of the two handles.
        return selector.isTouchingStart(x, y) || selector.isTouchingEnd(x, y);
    }

    public boolean isSelectingEnd() {
        return selectingEnd;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        int downX1 = (int) e.getX();
        int downY1 = (int) e.getY();
        downX = downX1;
        downY = downY1;
        // In preview mode the menu counts as already shown, so onTouchUp(MotionEvent) reopens it
        // for a non-empty selection.
        menuWasShown = editor.isPreviewMode();
        boolean startTouched = selector.isTouchingStart(downX, downY);
        boolean endTouched = selector.isTouchingEnd(downX, downY);
        scrolling = false;
        pending = true;
        // When both handles are touched, isNearerEnd() chooses the side. A single touched handle
        // sets selectingEnd to true for the start handle and false for the end handle.
        if (startTouched && endTouched) {
            selectingEnd = selector.isNearerEnd(downX, downY);
        } else if (startTouched || endTouched) {
            selectingEnd = startTouched;
        } else if (selector.isTouchingSelection(downX, downY)) {
            scrolling = true;
            pending = false;
        } else {
            pending = false;
        }
        // Returns true for a touch on a handle or on the selection; a touch on neither returns
        // false.
        return (startTouched || endTouched || scrolling);
    }
}
