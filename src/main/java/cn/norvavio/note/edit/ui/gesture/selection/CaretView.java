/*
 * Draws the text caret as a vertical bar with a rotated handle path centred under its bottom, and
 * tracks the dirty bounds and the handle's hit rect. show and showWithVisibility place the bar,
 * derive the handle position and rects, and start a blink chain that toggles the bar every 500 ms
 * while visible. scheduleHide posts a task that hides only the handle after 3 s. CaretDragListener
 * is linked by the constructor and queries containsPoint, getCaretTopY and getCaretOffset during
 * drags. hide stops both tasks and sets the positions to -1.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.ui.gesture.AbstractTouchHandler;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;
import cn.norvavio.note.edit.util.FileUtils;

/**
 * 插入符
 */
public class CaretView extends AbstractTouchHandler {

    private String logTag = "";

    // 光标手柄半径
    private static final int handleRadius = (int) EditLayoutConfig.getContext()
            .getResources().getDimension(Dimens.note_edit_caret_cursor_drag_radius);

    /**
     * Half-width of the handle's hit rect, and the basis of how far that rect reaches below the
     * handle centre.
     */
    private static final int caretHeight = EditLayoutConfig.getCaretRadius();

    private class CaretBar {
        int x;
        int y;
        int offset;
        boolean visible;
        Paint paint = new Paint();
    }

    private class CaretHandle {
        int x;
        int y;
        /**
         * Holds the handle radius; y is the handle centre.
         */
        int offset;
        boolean visible;
        Paint paint = new Paint();
    }

    private final CaretBar caretBar = new CaretBar();
    private final CaretHandle caretHandle = new CaretHandle();
    /**
     * Overall visibility; both posted tasks check it and do nothing once it is false.
     */
    private boolean visible = false;

    protected int lastX;
    protected int lastY;
    private final Rect hitRect = new Rect();

    private Path caretPath = EditLayoutConfig.createBulletPath(handleRadius << 1);

    // 光标闪烁间隔
    private static final int BLINK_INTERVAL = 500;
    // 光标隐藏延时
    private static final int HIDE_DELAY = 3000;

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run re-posts itself. show and showWithVisibility remove any pending run before
            // starting another, so a single chain runs.
            if (visible) {
                caretBar.visible = !caretBar.visible;

                editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
                editView.postDelayed(blinkRunnable, BLINK_INTERVAL);
            }
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                // Only the handle goes away; the bar keeps blinking.
                caretHandle.visible = false;

                editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    };

    public CaretView(NoteEditView view, CaretDragListener owner, SelectionGestureHandler parent) {
        super(view, owner, parent);

        // Hands this view to the drag listener, whose touch handlers read it.
        owner.attachCaretView(this);

        setAllowScrollDuringLongPress(true);

        // caret
        caretBar.visible = false;
        caretHandle.visible = false;

        int color = ITheme.getColor(ColorRes.note_edit_selection_handler_color,
                ITheme.FillingColor.eleven);
        caretBar.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        caretBar.paint.setColor(color);
        caretBar.paint.setStrokeWidth(4);
        caretBar.paint.setStyle(Paint.Style.STROKE);

        caretHandle.paint.setStyle(Paint.Style.FILL);
        caretHandle.paint.setAntiAlias(true);
        caretHandle.paint.setColor(color);
        caretHandle.offset = handleRadius;
    }

    private void updateRect(int x, int y) {
        // caret bar
        int min = (int) Math.ceil(caretBar.paint.getStrokeWidth());

        // Half the bar's stroke (at least 1), or the handle radius if that is larger. With stroke
        // 4 and radius 24, the box runs from x-25 to x+24.
        int offset = Math.max(min < 1 ? 1 : min >> 1, caretHandle.offset);
        int left = x - offset - 1;
        int top = y - 1;
        int clientWidth = offset << 1;
        // Used as the bottom coordinate: y - 1 + bar height + two radii + 1, which is the handle's
        // bottom edge.
        int clientHeight = caretBar.offset + top + (caretHandle.offset << 1) + 1;
        bounds.set(left, top, left + clientWidth + 1, clientHeight);

        // caret handle
        offset = caretBar.offset;
        // Reads the handle position, so showInternal must set it before calling this.
        x = caretHandle.x;
        y = caretHandle.y;

        min = caretHeight;
        top = y - caretHandle.offset;
        int right = x + min;
        int bottom = y + min + (min >> 1);
        // The hit rect spans caretHeight on either side of the handle centre, from the handle top
        // to 1.5 caretHeight below the centre.
        hitRect.set(x - min, top, right, bottom);
        bounds.union(hitRect);

        LogUtil2.error(logTag, "CaretView setRect [" + bounds.toString() + "]");
    }

    private void showInternal(int x, int y, int height, boolean showHandle) {
        visible = true;

        // caret bar
        caretBar.visible = true;
        caretBar.x = x;
        caretBar.y = y;
        caretBar.offset = height;

        // caret handle
        caretHandle.visible = showHandle;
        caretHandle.x = x;
        // The handle centre sits one radius below the bar's bottom, so the handle's top meets the
        // bar's end.
        caretHandle.y = y + height + caretHandle.offset;

        // bounds
        updateRect(x, y);

        // Full invalidate, because the previous caret may lie outside the new bounds.
        editView.invalidate();
        editView.postDelayed(blinkRunnable, BLINK_INTERVAL);
    }

    private void drawCaret(Canvas canvas) {
        canvas.save();

        // Moves the origin to the handle's top centre before the 45 degree rotation.
        canvas.translate(caretHandle.x, caretHandle.y - caretHandle.offset);

        canvas.rotate(45); // caret
        canvas.drawPath(caretPath, caretHandle.paint);
        canvas.restore();
    }

    public void show(int x, int y, int height) {
        LogUtil2.error(logTag, "CaretView showOrUpdate [" + x + ", " + y + "]");
        owner.hideImageAndEndHandles();
        editView.removeCallbacks(blinkRunnable);
        // Keeps the handle's current visibility and leaves any pending hide task in place.
        showInternal(x, y, height, caretHandle.visible);
    }

    public void showWithVisibility(int x, int y, int height, boolean showHandle) {
        LogUtil2.error(logTag, "CaretView showOrUpdate [" + x + ", " + y + "]");
        owner.hideImageAndEndHandles();
        editView.removeCallbacks(blinkRunnable);
        editView.removeCallbacks(hideRunnable);
        showInternal(x, y, height, showHandle);
    }

    @Override
    public void draw(Canvas canvas) {
        if (editView.isLocked()) {
            return;
        }
        // Records the bar position before the modified, end and preview checks, so getLastX and
        // getLastY reflect it even when nothing is drawn.
        lastX = caretBar.x;
        lastY = caretBar.y;
        if (editView.getNote().getSelection().isModified() || FileUtils.isLastAtEnd(editView.getNote())) {
            return;
        }
        if (editView.isPreviewMode()) {
            return;
        }
        if (caretBar.visible) {
            int x = caretBar.x;
            int y = caretBar.y;
            canvas.drawLine(x, y, x, y + caretBar.offset, caretBar.paint);
        }
        if (caretHandle.visible) {
            drawCaret(canvas);
        }
    }

    public boolean containsPoint(int x, int y) {
        if (!visible) {
            return false;
        }
        // Only the handle is draggable; a touch on the bar alone never counts.
        if (caretHandle.visible && hitRect.contains(x, y)) {
            return true;
        }
        return false;
    }

    public void cancelBlink() {
        // Removes only the pending handle-hide task; the blink chain keeps running.
        editView.removeCallbacks(hideRunnable);
    }

    public int getCaretOffset() {
        return caretHandle.offset;
    }

    public int getCaretTopY() {
        // The handle's top edge, which equals the bar's bottom.
        return caretHandle.y - caretHandle.offset;
    }

    public int getLastX() {
        return lastX;
    }

    public int getLastY() {
        return lastY;
    }

    public void hide() {
        if (!visible) return;

        LogUtil2.error(logTag, "CaretView hide");
        visible = false;

        editView.removeCallbacks(blinkRunnable);
        editView.removeCallbacks(hideRunnable);

        caretBar.visible = false;
        caretHandle.visible = false;

        // Repaints the old bounds before the coordinates are reset to -1.
        editView.invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);

        caretBar.x = -1;
        caretBar.y = -1;
        lastX = -1;
        lastY = -1;
    }

    public boolean isVisible() {
        return visible;
    }

    public void scheduleHide() {
        if (caretHandle.visible) {
            // Does not remove an earlier pending hide, so repeated calls can queue several.
            editView.postDelayed(hideRunnable, HIDE_DELAY);
        }
    }
}
