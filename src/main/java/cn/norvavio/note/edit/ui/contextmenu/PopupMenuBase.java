/*
 * Base for the editor's anchored popups. Each menu owns one PopupWindow, inflates its content
 * lazily and is placed next to the current selection or caret. show() calls createView() once,
 * onBeforeShow() on every show, and then computeLocation(). computeLocation() takes the anchor
 * point and rect from computeAnchor() and moves them into window coordinates. It then fits the
 * popup above the anchor, below it, or at the top limit. Touches outside the popup and dismissals
 * by the window both end in dismiss().
 */
package cn.norvavio.note.edit.ui.contextmenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.ColorDarkener;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout2.CaretLocator;
import cn.norvavio.note.edit.layout2.PointPosition;
import cn.norvavio.note.edit.layout2.SelectionRange;
import cn.norvavio.note.edit.ui.VisibleRect;

public abstract class PopupMenuBase {

    PopupWindow popupWindow;
    Context context;
    /**
     * anchorPoint and anchorRect are reused across shows. computeAnchor() overwrites them only
     * when it succeeds; otherwise they keep the values from the previous show.
     */
    Point anchorPoint = new Point();
    Rect anchorRect = new Rect();
    NoteEditView editor;
    /**
     * Null until the first show(). It is always set by the time a subclass's onBeforeShow() runs.
     */
    View contentView;
    /**
     * Holds the time in milliseconds of the last dismiss() call that actually closed the window.
     */
    long lastDismissTime;

    public PopupMenuBase(Context context, NoteEditView editor) {
        this.context = context;
        this.editor = editor;
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Outside touches are enabled so DismissTouchInterceptor receives ACTION_OUTSIDE events.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new DismissTouchInterceptor());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Sends dismissals started by the window itself through dismiss(). That method
                // returns early when the window already reports that it is not showing.
                PopupMenuBase.this.dismiss();
            }
        });
    }

    abstract View createView();

    protected void onBeforeShow() {
    }

    /**
     * 计算需要选中的内容区域
     * 最终的效果是：
     * <ul>
     * <li>1、选中单个字符，则区域就是这个字符</li>
     * <li>2、选择在同一行内的内容，则区域就是这些内容</li>
     * <li>3、选中跨行的内容，则区域是最上面一行到最下面一行</li>
     * </ul>
     *
     * @param out 输出区域
     * @return 为false表示区域非法
     */
    protected boolean computeAnchor(Point anchor, Rect out) {
        // out stays in unscrolled content coordinates; only the anchor point has the scroll offset
        // removed.
        NoteEditor selection = this.editor.getNote().getSelection();
        CaretLocator hitLocate = this.editor.getHitLocate();
        int rectRight = this.editor.getRenderRect().width();
        int maxHeight = this.editor.getRenderRect().height();
        int scrollX = this.editor.getScrollX();
        int scrollY = this.editor.getScrollY();

        if (!selection.isEmpty()) {
            // The selection end and the cursor are passed as the range's two ends, in that order.
            SelectionRange selectionRange = hitLocate.selectionRange(
                    selection.getSelectionEnd(), selection.getCursor());
            if (selectionRange == null) return false;
            PointPosition start = selectionRange.startPoint;
            PointPosition end = selectionRange.endPoint;

            boolean b1 = start != null;
            boolean b2 = end != null;
            if (!b1 && !b2) return false;
            // If only one endpoint resolves, the range collapses onto that endpoint.
            if (b1 && !b2) {
                end = start;
            } else if (b2 && !b1) {
                start = end;
            }

            // A different top or line height means the selection spans several lines. The rect
            // then covers the full render width, from the top of the first line to the bottom of
            // the last.
            if (start.y != end.y || start.height != end.height) {
                out.set(0, start.y, rectRight, end.y + end.height);
            } else {
                // 在同一行
                out.set(start.x, start.y, end.x, end.y + end.height);
            }
        } else {
            // 并没有选中内容,例如：一个插入点
            PointPosition caretPos = hitLocate.caretAt(selection.getSelectionEnd());
            if (caretPos == null) return false;
            int x = caretPos.x;
            int y = caretPos.y;

            out.set(x, y, x, y + caretPos.height);
        }
        // Extended by the caret radius, for both the selection case and the caret case.
        out.bottom += EditLayoutConfig.getCaretRadius();

        // 偏移到菜单中间去
        int ax = Math.max(0, out.centerX() - scrollX);
        int ay = Math.max(0, out.top - 30 - scrollY);
        anchor.set((int) Math.min(rectRight, ax), (int) Math.min(maxHeight, ay));
        return true;
    }

    public void dismiss() {
        // Does nothing when the window is not showing, so lastDismissTime changes only when the
        // window really closes.
        if (!popupWindow.isShowing()) return;
        lastDismissTime = System.currentTimeMillis();
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void show() {
        // The content is created and installed once per menu, and later shows reuse the same view.
        if (contentView == null) {
            View view = createView();
            popupWindow.setContentView(view);
            contentView = view;
        }
        // Must run before computeLocation() so that visibility changes are part of the measured
        // size.
        onBeforeShow();
        Point pos = computeLocation();
        // With gravity 0, pos is taken as the window's top-left position.
        popupWindow.showAtLocation((View) editor, 0, pos.x, pos.y);
    }

    private Point computeLocation() {
        // The boolean result is ignored; on failure the previous anchor values are used for
        // placement.
        computeAnchor(anchorPoint, anchorRect);
        int ax = anchorPoint.x;
        int ay = anchorPoint.y;
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // Convert to on-screen coordinates
        int[] ownerRect = new int[2];
        editor.fillLocationInWindow(ownerRect);
        ax += ownerRect[0];
        ay += ownerRect[1];

        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // pw adds 3 px to the measured width, and half of pw is subtracted from ax to center the
        // popup horizontally.
        int pw = contentView.getMeasuredWidth() + 3;
        int margin = pw / 2;
        int ph = contentView.getMeasuredHeight();

        // 往上摆放
        int x = ax - margin;
        // The first choice puts the popup directly above the anchor, with its bottom edge at ay.
        int y = ay - ph;

        int topLimit = getTopLimit();
        // Too close to the top, so the popup goes below anchorRect, one and a half text lines
        // under its bottom. Example: bottom 300, descent minus ascent 40, scrollY 100 and window
        // top 50 give y = 300 + 60 - 100 + 50 = 310. If that is still at or above topLimit,
        // topLimit is used.
        if (y <= topLimit) {
            y = (int) (anchorRect.bottom + 0 + (editor.getLayouts().getStyles().getFontMetrics().descent
                    - editor.getLayouts().getStyles().getFontMetrics().ascent) * 1.5f) - editor.getScrollY() + ownerRect[1];
            if (y <= topLimit) y = topLimit;
        }

        // 检查左侧
        if (x < 1) {
            x = 1;
        }

        // 超出可见区域底部时贴顶显示
        int mathFormulaBottom = y + ph;

        // The editor's visible rect is shifted by the window offset so that its bottom can be
        // compared with y + ph.
        Rect visibleRect = new Rect();
        VisibleRect vr = editor.getVisibleRect();
        visibleRect.set(vr.getLeft(), vr.getTop(), vr.getRight(), vr.getBottom());
        visibleRect.offset(ownerRect[0], ownerRect[1]);

        if (mathFormulaBottom > visibleRect.bottom) {
            y = topLimit;
        }

        // 右侧接边
        int screenWidth = DisplayUtil.getScreenWidth(context);
        // Example: pw 203, screen width 1080 and x 950 give 1153 > 1080, so x becomes 1080 - 203 -
        // 1 = 876. A popup wider than the screen is pinned at x = 1.
        if (x + pw > screenWidth) {
            x = screenWidth - pw - 1;
            if (x < 1) x = 1;
        }
        int w = Math.min(pw, screenWidth);
        // The width is set explicitly only when pw is positive and smaller than the screen width;
        // otherwise the WRAP_CONTENT set above stays.
        if (w > 0 && w != screenWidth) {
            popupWindow.setWidth(w);
        }
        Point loc = new Point();
        loc.set(x, y);
        return loc;
    }

    private int getTopLimit() {
        // Returned in window coordinates, the same space that y uses in computeLocation().
        int top = 2 // 留点余地避免齐平
                + getVisibleTop();
        int[] out = new int[2];
        editor.fillLocationInWindow(out);
        return top + out[1];
    }

    private int getVisibleTop() {
        return editor.getVisibleRect().getTop();
    }

    protected void styleBackground(View contentView) {
        contentView.setBackgroundDrawable(
                ITheme.getDrawable(DrawableRes.note_edit_pop_bg_black, ITheme.FillingColor.five));
    }

    protected void styleItem(View item) {
        int main = ITheme.getColor(ColorRes.note_edit_context_bar_item, ITheme.FillingColor.twelve);
        // State sets are matched in order, and the empty set matches every state. The pressed set
        // must therefore come first so pressed items get the darkened color.
        int[] mainList = new int[]{ColorDarkener.darken(main), main};
        int[][] btnStates = new int[][]{{android.R.attr.state_pressed}, new int[0]};
        ColorStateList cs = new ColorStateList(btnStates, mainList);

        Drawable d = context.getResources().getDrawable(DrawableRes.note_edit_context_op_bar_item_selector);

        androidx.core.graphics.drawable.DrawableCompat.setTintList(d, cs);

        item.setBackgroundDrawable(d);
    }

    protected void styleText(TextView textView) {
        textView.setTextColor(ITheme.getColor(ColorRes.note_edit_default_text_color, ITheme.TxtColor.one));
    }

    protected void styleDivider(View divider) {
        divider.setBackgroundColor(ITheme.getColor(ColorRes.note_edit_context_bar_divider_color, ITheme.FillingColor.three));
    }

    private class DismissTouchInterceptor implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes only outside touches; returning false leaves every other event to normal
            // handling.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        }
    }
}
