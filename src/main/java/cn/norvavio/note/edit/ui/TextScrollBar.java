/*
 * Draws a vertical scroll bar for an EditScrollLayout on whatever canvas its owner passes to draw.
 * The bar shows while pinned, or for 250 ms after being unpinned. keepVisible pins it only when
 * keyboardState reports collapsed or checked. scheduleHide unpins it only when neither holds, then
 * posts an invalidate 300 ms later so the next draw falls outside the window and omits the bar.
 */
package cn.norvavio.note.edit.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.edit.layout.EditLayoutConfig;

public class TextScrollBar  {
    Paint paint = new Paint();
    EditScrollLayout scrollView =null;
    /**
     * Its isCollapsed and isChecked results decide whether pinning and unpinning take effect.
     */
    EditLayoutConfig.ItemStyle keyboardState;
    private int scrollBarMarginRight;
    private int scrollBarWidth;
    public TextScrollBar(EditScrollLayout scrollView, EditLayoutConfig.ItemStyle keyboardState) {
        this.scrollView = scrollView;
        this.keyboardState = keyboardState;
        paint.setColor(ITheme.getColor(ColorRes.note_edit_scrollbar_color, ITheme.FillingColor.three));
        scrollBarMarginRight = scrollView.getResources().getDimensionPixelSize(Dimens.note_edit_scroll_bar_margin_right);
        scrollBarWidth = scrollView.getResources().getDimensionPixelSize(Dimens.note_edit_scroll_bar_width);
    }

    /**
     * Reused for every draw instead of allocating a new Rect.
     */
    Rect bounds = new Rect();

    private void drawBar(Canvas canvas, Rect rect) {
        canvas.drawRect(rect, paint);
    }


    /**
     * Stamped when the bar is unpinned; the initial -1 means an unpinned bar stays hidden until
     * scheduleHide runs.
     */
    long lastScrollTime = -1;

    /**
     * 滚动期间保持滚动条显示。
     */
    public void keepVisible() {
        // Returns if already pinned; otherwise pins only in the collapsed or checked state and
        // cancels any pending hide invalidate.
        if(pinned) {
            return;
        }
        if(keyboardState.isCollapsed() || keyboardState.isChecked()) {
            pinned = true;
            scrollView.removeCallbacks(hideRunnable);
        }

    }

    /**
     * Posted 300 ms after unpinning, just past draw's 250 ms window, so the redraw it triggers
     * leaves the bar out.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            scrollView.invalidate();
        }
    };

    private boolean pinned;

    final public void draw(Canvas canvas) {
        // Thumb geometry: rate is renderHeight over the viewport height. For example, render 2000
        // and viewport 800 give rate 2.5 and thumb height 320; with scrollY 600, top is 600/2.5 +
        // 600 = 840. No bar is drawn unless the render height exceeds the viewport height.
        if(!pinned) {
            if((System.currentTimeMillis() - lastScrollTime) > 250){
                return;
            }
        }

        int width = scrollView.getVisibleRect().getWidth();
        int contentHeight = scrollView.getRenderBottom() - scrollView.getRenderTop();
        int renderHeight = scrollView.getRenderRect().height();
        if(renderHeight > contentHeight) {
            //draw bar.
            final int right = width - scrollBarMarginRight;
            final int left = right - scrollBarWidth;
            //bar height;
            int tot  = renderHeight;
            float rate = tot / (float) contentHeight;
            int offsetY = (int) (scrollView.getScrollY() / rate) + scrollView.getScrollY();
            int height = (int) (contentHeight / rate);
            final int top = offsetY;
            final int bottom = top + height;
            bounds.set(left, top, right, bottom);
            drawBar(canvas, bounds);
        }
    }

    /**
     * Returns in the collapsed or checked states, or when not pinned; otherwise unpins, stamps the
     * time and schedules the hide invalidate.
     */
    public void scheduleHide() {
        if(keyboardState.isCollapsed()) {
            return;
        }
        if(keyboardState.isChecked()) {
            return;
        }
        if(!pinned) {
            return;
        }
        pinned = false;
        long time = System.currentTimeMillis();
        lastScrollTime = time;
        scrollView.postDelayed(hideRunnable, 300);
    }
}
