/*
 * Tracks a full-width highlight band in bounds and repaints the old and new areas on each change.
 * draw paints nothing, and isHighlighted reports whether the band is non-empty.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.graphics.Canvas;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.ui.gesture.AbstractTouchHandler;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.ui.gesture.TouchGestureListener;

// 高亮边框
public class HighlightView extends AbstractTouchHandler {

    public HighlightView(NoteEditView view, TouchGestureListener owner, SelectionGestureHandler parent) {
        super(view, owner, parent);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    public void highlightRange(int top, int bottom) {
        owner.hideCursorAndEnd();

        // 先刷新旧的高亮区域
        if (!bounds.isEmpty()) {
            editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        // The second argument is added to top as a height: top 100 with bottom 40 gives a band
        // from 100 to 140.
        bounds.set(0, top, editView.getWidth(), top + bottom);
        editView.invalidate();
    }

    public void clearHighlight() {
        // Skips repainting when nothing is highlighted.
        if (!bounds.isEmpty()) {
            editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        bounds.setEmpty();
    }

    public boolean isHighlighted() {
        return !bounds.isEmpty();
    }
}
