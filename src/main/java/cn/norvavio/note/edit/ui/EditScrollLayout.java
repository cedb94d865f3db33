/*
 * A FrameLayout that scrolls its content inside a render rectangle and clamps every scroll
 * position so the viewport never leaves it. Limits come from two rectangles: renderRect holds the
 * content bounds and visibleRect holds the viewport in unscrolled view coordinates. A scroll limit
 * is a render edge minus the matching visible edge. Animated scrolls and flings run through a
 * FlingScroller that computeScroll advances each frame. Each real change in scroll position wakes
 * the TextScrollBar and then schedules it to hide. The class also wraps showing and hiding the
 * soft keyboard and records the last requested operation.
 */
package cn.norvavio.note.edit.ui;

import android.content.Context;
import android.graphics.Rect;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.edit.input.InputMethodHelper;

import java.util.ArrayList;

public class EditScrollLayout extends FrameLayout {

    //For Debug
    protected String tag = "";

    private FlingScroller scroller;
    /**
     * Viewport in view coordinates, not shifted by scroll; callers convert content positions with
     * toContentX/toContentY or the subtraction in intersectsVisibleRect.
     */
    private VisibleRect visibleRect = new VisibleRect();
    /**
     * Content bounds in content coordinates; getRenderRect hands out this same instance, so
     * changing it alters the limits without re-clamping the current scroll.
     */
    private Rect renderRect = new Rect();

    /**
     * Written only through setKeyboradShowing; showSoftKeyboard skips the request when this is
     * true unless forced.
     */
    private boolean keyboardShowing;
    private boolean previewMode = false;

    protected TextScrollBar textScrollBar;

    /**
     * Starts with operation 0, so isShowOperation is false until showSoftKeyboard actually
     * requests the keyboard.
     */
    private KeyboardOperate lastKeyboardOperate = new KeyboardOperate();

    /**
     * Operation 0 means hide and 1 means show; the markers are private, so only the outer class
     * can change the value.
     */
    public class KeyboardOperate {
        int operation;

        private void markHide() {
            operation = 0;
        }

        private void markShow() {
            operation = 1;
        }

        public boolean isShowOperation() {
            return operation == 1;
        }

    }

    public EditScrollLayout(Context context) {
        super(context);
        initScroller(context);
    }

    public EditScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    private void initScroller(Context context) {
        scroller = new FlingScroller(context);
    }

    /**
     * Posted 500 ms after hiding the keyboard; onLayout removes it, so any layout that happens
     * first cancels the delayed one.
     */
    private Runnable requestLayoutTask = new Runnable() {
        @Override
        public void run() {
            EditScrollLayout.this.requestLayout();
        }
    };

    private void relayoutIfKeyboardShown () {
        if(InputMethodHelper.isSoftInputShown()) {
            requestLayout();
        }
    }

    //按渲染区域重新限制当前滚动位置
    private void reapplyScroll() {
        // scrollTo clamps against the current limits, so passing the position it already has pulls
        // it inside new bounds; if it is already inside, scrollTo returns without touching the
        // scroll bar.
        int x = getScrollX();
        int y = getScrollY();
        scrollTo(x, y);
    }

    /**
     * max is applied after min, so the minimum wins when limits cross: render 0..300 with visible
     * 0..500 gives max -200 and min 0, and every x becomes 0.
     */
    protected int clampScrollX(int x) {
        x = Math.max(getMinScrollX(), Math.min(x, getMaxScrollX()));
        return x;
    }

    /**
     * The relayout is delayed 500 ms and dropped if a layout happens first, because onLayout
     * removes the task.
     */
    public void hideSoftKeyboard() {
        lastKeyboardOperate.markHide();
        InputMethodHelper.hideSoftInput(this);
        postDelayed(requestLayoutTask,500);
        LogUtil2.error(tag, "hideSoftKeyboard");
    }

    /**
     * The destination is relative to the current scroll; animateScrollTo clamps it before
     * animating.
     */
    public void smoothScrollBy(int dx, int dy, int duration) {
        int destX = getScrollX() + dx;
        int destY = getScrollY() + dy;
        animateScrollTo(destX, destY, duration);
    }

    /**
     * Copies the viewport edges into outRect; a null outRect is ignored.
     */
    public void fillVisibleRect(Rect outRect) {
        if(outRect != null) {
            outRect.set(visibleRect.getLeft(), visibleRect.getTop(), visibleRect.getRight(), visibleRect.getBottom());
        }
    }

    /**
     * contains uses equals, so an equal action is not added twice; computeScroll asks isPending
     * each time, so a registered action can run again whenever it reports pending.
     */
    private final ArrayList<PendingScrollAction> pendingActions = new ArrayList<>();

    public void addPendingAction(PendingScrollAction action) {
        if(!pendingActions.contains(action)) {
            pendingActions.add(action);
        }
    }

    /**
     * Preview mode blocks the keyboard entirely. Focus is requested first, and the show request
     * goes out only when forced or when keyboardShowing is false; onShow is handed to
     * InputMethodHelper.
     */
    public void showSoftKeyboard(final boolean force, final Runnable onShow) {
        LogUtil2.error(tag, "showSoftKeyboard");
        if(isPreviewMode()) {
            LogUtil2.error(tag, "inPreviewMode()");
            return;
        }
        Statistics.recordEvent("edit_show_keyboard");

        if(!hasFocus()) {
            requestFocus();
        }
        if(force || !isKeyboardShowing()) {
            lastKeyboardOperate.markShow();
            InputMethodHelper.showSoftInputThen(this, onShow);
            relayoutIfKeyboardShown();
            LogUtil2.error(tag, "showSoftKeyboard done");
        }
    }

    public void fillLocationInWindow(int [] loc) {
        super.getLocationInWindow(loc);
    }

    /**
     * dx is ignored. The check is whether clamping changes anything: with scrollY 1200, max 1200
     * and dy 50, 1250 clamps back to 1200, so the result is false.
     */
    public boolean canScrollVerticallyBy(int dx, int dy) {
        int newScrollY = getScrollY() + dy;
        newScrollY = clampScrollY(newScrollY);
        return getScrollY() != newScrollY;
    }

    /**
     * Takes content coordinates and shifts them by the scroll into viewport space; the comparison
     * is strict, so rectangles that only share an edge do not intersect.
     */
    public boolean intersectsVisibleRect(int left, int top, int right, int bottom) {
        return visibleRect.intersects(left- getScrollX(), top - getScrollY(),
                right - getScrollX(), bottom - getScrollY());
    }

    protected int clampScrollY(int y) {
        return Math.max(getMinScrollY(), Math.min(y, getMaxScrollY()));
    }

    /**
     * Any running animation is cancelled first. The fling itself is effectively unbounded, and
     * each frame's position is clamped in scrollTo through computeScroll.
     */
    public void fling(int velocityX, int velocityY) {
        LogUtil2.error(tag, "TextView fling");
        scroller.forceFinished(true);
        scroller.fling(getScrollX(), getScrollY(),
                velocityX, velocityY,
                -Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE
        );
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * The target is clamped before the animation starts, so it always ends inside the limits; the
     * deltas are measured from the current scroll.
     */
    public void animateScrollTo( int scrollToX, int scrollToY, int duration) {
        if(!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        scrollToX = clampScrollX(scrollToX);
        scrollToY = clampScrollY(scrollToY);

        int x = getScrollX();
        int y = getScrollY();
        int dx = scrollToX - x;
        int dy = scrollToY - y;

        scroller.startScroll(x, y, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Routes through the overridden scrollTo, so relative scrolls are clamped too.
        scrollTo(getScrollX() + x, getScrollY() + y);
    }

    /**
     * The scrollTo(0, …) also resets x to the x minimum; reapplyScroll then re-clamps both axes
     * against the new bounds.
     */
    public void setRenderBounds(int left, int top, int right, int bottom) {
        renderRect.set(left, top, right, bottom);
        //防止getScrollY 大于MaxY
        if(getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
        reapplyScroll();
    }

    public boolean isScrolling() {
        return scroller.isScrolling();
    }

    /**
     * Returns early when the clamped position is unchanged, so a scroll pinned at a limit does not
     * wake the scroll bar. Otherwise keepVisible runs before the move and scheduleHide runs after
     * it.
     */
    @Override
    public void scrollTo(int x, int y) {
        x = clampScrollX(x);
        y = clampScrollY(y);
        if(x == getScrollX() && y == getScrollY()) {
            return;
        }
        if(textScrollBar != null) {
            textScrollBar.keepVisible();
        }

        super.scrollTo(x, y);
        if(textScrollBar!=null) {
            textScrollBar.scheduleHide();
        }
    }

    public int toContentX(int x) {
        return x + getScrollX();
    }

    public void smoothScrollByDefault(int dx, int dy) {
        smoothScrollBy(dx, dy, 250);
    }

    public int toContentY(int y) {
        return y + getScrollY();
    }

    /**
     * Changing the viewport does not re-clamp the current scroll; the new limits apply from the
     * next scrollTo.
     */
    protected void setVisibleBounds(int left, int top, int right, int bottom) {
        visibleRect.set(left, top, right, bottom);
    }

    public int getMaxScrollX() {
        return renderRect.right - visibleRect.getRight();
    }

    /**
     * Example: render bottom 2000 and visible bottom 800 give a maximum scrollY of 1200.
     */
    public int getMaxScrollY() {
        return renderRect.bottom - visibleRect.getBottom();
    }

    public int getMinScrollX() {
        return renderRect.left - visibleRect.getLeft();
    }

    public int getMinScrollY() {
        return renderRect.top - visibleRect.getTop();
    }

    /**
     * Content-space y of the viewport's bottom edge: the visible bottom plus scrollY.
     */
    public int getRenderBottom() {
        return toContentY(getVisibleRect().getBottom());
    }

    public Rect getRenderRect() {
        return renderRect;
    }

    public int getRenderTop() {
        return toContentY(getVisibleRect().getTop());
    }

    public VisibleRect getVisibleRect() {
        return visibleRect;
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if(scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            //必须调用，否则不更新, 接着scroller.computeScrollOffset()
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            if(textScrollBar != null) {
                textScrollBar.scheduleHide();
            }
            for (PendingScrollAction action : pendingActions) {
                if (action.isPending()) {
                    action.run2();
                }
            }
        }
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public boolean isFlingFinished() {
        return scroller.isFinished();
    }

    public void scheduleScrollBarHide() {
        if(textScrollBar != null) {
            textScrollBar.scheduleHide();
        }
    }

    /**
     * The only writer of keyboardShowing.
     */
    public void setKeyboradShowing(boolean keyboradShowing) {
        this.keyboardShowing = keyboradShowing;
    }

    public void showSoftKeyboardWithoutCallback() {
        showSoftKeyboard(false, null);
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setRenderRect(Rect renderRect) {
        setRenderBounds(renderRect.left, renderRect.top, renderRect.right, renderRect.bottom);
    }

    public void setTextScrollBar(TextScrollBar textScrollBar) {
        this.textScrollBar = textScrollBar;
    }

    /**
     * isPending gates run2 each time computeScroll finds no animation running.
     */
    public interface PendingScrollAction {
        boolean isPending();
        void run2();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        removeCallbacks(requestLayoutTask);
    }

    /**
     * Does nothing when already finished; otherwise the invalidate lets the next computeScroll
     * take the idle branch.
     */
    public void stopFling() {
        if((scroller.isFinished())) {
            return;
        }
        scroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Returns the live object, so it reflects later show and hide marks.
     */
    public KeyboardOperate getLastKeyboardOperate() {
        return lastKeyboardOperate;
    }
}
