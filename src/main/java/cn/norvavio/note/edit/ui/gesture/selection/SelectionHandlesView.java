/*
 * Paints a text selection: the rectangles of a SelectionRange and two handles hanging below its
 * start and end points. The constructor registers this view with its SelectionTouchHandler owner.
 * showSelection stores the range and recomputes the handle positions, hit rects and dirty bounds;
 * handle visibility is set separately through setHandlesVisible. The hit tests answer false while
 * inactive, except isNearerEnd. draw clips everything below the top of the remind layout.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.DateHeader;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout2.PointPosition;
import cn.norvavio.note.edit.layout2.SelectionRange;
import cn.norvavio.note.edit.ui.gesture.AbstractTouchHandler;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;

/**
 * 文字选择手柄
 */
public class SelectionHandlesView extends AbstractTouchHandler {

    // 手柄半径
    private static int handleRadius;

    /**
     * Half-width of each handle hit rect.
     */
    private static final int caretHeight = EditLayoutConfig.getCaretRadius();

    private boolean active = false;
    /**
     * Set together with active in showSelection; draw and isTouchingSelection dereference it
     * whenever active is true.
     */
    private SelectionRange selection;

    private class HandleState {
        int x;
        int y;
        int offset;
        boolean visible;
        Paint paint = new Paint();
    }

    private final HandleState startHandle = new HandleState();
    private final HandleState endHandle = new HandleState();
    private final Rect startHitRect = new Rect();
    private final Rect endHitRect = new Rect();

    private Path handlePath;

    private Rect clipRect = new Rect();

    public SelectionHandlesView(NoteEditView view, SelectionTouchHandler owner, SelectionGestureHandler parent) {
        super(view, owner, parent);
        handleRadius = (int) view.getContext().getResources().getDimension(Dimens.note_edit_caret_cursor_drag_radius);
        handlePath = EditLayoutConfig.createBulletPath(handleRadius << 1);
        owner.setSelector(this);

        setAllowScrollDuringLongPress(true);

        // selection
        active = false;
        startHandle.visible = false;
        endHandle.visible = false;
        endHandle.offset = startHandle.offset = handleRadius;

        int color = ITheme.getColor(ColorRes.note_edit_selection_handler_color, ITheme.FillingColor.eleven);

        startHandle.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        startHandle.paint.setColor(color);
        startHandle.paint.setStrokeWidth(4);
        startHandle.paint.setStyle(Paint.Style.FILL);

        endHandle.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        endHandle.paint.setColor(color);
        endHandle.paint.setStrokeWidth(4);
        endHandle.paint.setStyle(Paint.Style.FILL);
    }

    private void updateRects() {
        int x;
        int y;
        HandleState state;

        PointPosition start = this.selection.startPoint;
        if (start != null) {
            state = startHandle;
            state.x = start.x - state.offset;
            // The handle centre lies below the line by half the paragraph spacing plus one radius.
            // A line at y 200 with height 40, spacing 20 and radius 24 gives 274.
            state.y = start.y + start.height + (editView.getLayouts().getStyles().paragraphSpacing / 2) + handleRadius;

            x = startHandle.x;
            y = startHandle.y;
            // The hit rect runs from the handle top to 1.5 caretHeight below the centre, with
            // caretHeight on either side.
            startHitRect.set(x - caretHeight, y - startHandle.offset, x + caretHeight, y + caretHeight + (caretHeight >> 1));
        }

        PointPosition end = this.selection.endPoint;
        if (end != null) {
            state = endHandle;
            // The end handle sits one radius to the right of the end point, mirroring the start
            // handle on its left.
            state.x = end.x + startHandle.offset;
            state.y = end.y + end.height + (editView.getLayouts().getStyles().paragraphSpacing / 2) + handleRadius;

            x = endHandle.x;
            y = endHandle.y;
            endHitRect.set(x - caretHeight, y - startHandle.offset, x + caretHeight, y + caretHeight + (caretHeight >> 1));
        }

        Rect targetRect = this.bounds;
        // bounds becomes the union of the selection rects, the handle boxes and both hit rects;
        // this is the area repainted on changes.
        targetRect.setEmpty();

        int count = this.selection.rects.size();
        for (int i = 0; i < count; i++) {
            targetRect.union(this.selection.rects.get(i));
        }

        if (this.selection.startPoint != null) {
            x = startHandle.x;
            y = startHandle.y;
            targetRect.union(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
        }

        if (this.selection.endPoint != null) {
            x = endHandle.x;
            y = endHandle.y;
            targetRect.union(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
        }

        // A hit rect whose point is null keeps its last value and is still unioned in.
        targetRect.union(startHitRect);
        targetRect.union(endHitRect);
    }

    private void drawHandle(Canvas canvas, boolean start) {
        int x = start
                ? startHandle.x + startHandle.offset
                : endHandle.x - endHandle.offset;
        HandleState state = start ? startHandle : endHandle;
        int y = state.y - state.offset;


        canvas.save();

        canvas.translate(x, y);
        if (start) {
            // Flips the path horizontally, so the start handle is drawn as the mirror image of the
            // end handle.
            canvas.scale(-1, 1);
        }
        canvas.drawPath(handlePath, state.paint);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        if (editView.isLocked()) {
            return;
        }
        if (!active) {
            return;
        }

        if (editView.getNote().getSelection().isModified()) {
            return;
        }

        // 不在提醒区域上绘制
        DateHeader remindLayout = editView.getRemindLayout();
        boolean clipRemind = remindLayout != null;
        if (clipRemind) {
            canvas.save();
            canvas.getClipBounds(clipRect);

            // The clip bottom is the lower of the current clip bottom and the remind layout's top,
            // so nothing is painted over that layout.
            int clipBottom = Math.min(clipRect.bottom, remindLayout.getRect().top);
            canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipBottom);
        }

        for (Rect rect : selection.rects) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, editView.getLayouts().getStyles().getSelectionPaint());
        }

        if (startHandle.visible && selection.startPoint != null) {
            drawHandle(canvas, true);
        }

        if (endHandle.visible && selection.endPoint != null) {
            drawHandle(canvas, false);
        }

        if (clipRemind) {
            canvas.restore();
        }
    }

    public void showSelection(SelectionRange range) {
        // Calls owner.hideCursorAndImage first; the handle visibility flags are left as they were.
        owner.hideCursorAndImage();

        active = true;
        selection = range;
        updateRects();

        // Full invalidate, since the previous selection may lie outside the new bounds.
        editView.invalidate();
    }

    // 设置选择手柄可见性
    public void setHandlesVisible(boolean visible, boolean invalidate) {
        startHandle.visible = visible;
        endHandle.visible = visible;

        if (invalidate) {
            editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    // 判断是否触摸到结束位置
    public boolean isTouchingEnd(int x, int y) {
        if (!active) {
            return false;
        }

        return endHitRect.contains(x, y);
    }

    public int getHandleOffset(boolean start) {
        return (start ? startHandle : endHandle).offset;
    }

    // 判断是否触摸到开始位置
    public boolean isTouchingStart(int x, int y) {
        if (!active) {
            return false;
        }

        return startHitRect.contains(x, y);
    }

    public int getHandleY(boolean start) {
        HandleState state = start ? startHandle : endHandle;
        return state.y - state.offset;
    }

    // 判断是否触摸到选择区
    public boolean isTouchingSelection(int x, int y) {
        if (!active) {
            return false;
        }

        // Only the selection rects count, not the handles.
        for (Rect rect : selection.rects) {
            if (rect.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    public void hideSelection() {
        if (!active) {
            return;
        }

        // bounds and the range stay stored; only the flags change, and the last bounds are
        // repainted.
        active = false;

        startHandle.visible = false;
        endHandle.visible = false;
        editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public boolean isNearerEnd(int pageX, int pageY) {
        // Compares the x distance to the start hit rect's right edge with the distance past the
        // end hit rect's left edge. With edges at 100 and 300, it is true only for pageX above
        // 200, the midpoint. pageY and active are ignored.
        return (startHitRect.right - pageX) < pageX - endHitRect.left;
    }

    public boolean isActive() {
        return active;
    }

}
