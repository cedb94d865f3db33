/*
 * Scrolls the note editor so the caret stays inside the visible area above the toolbar.
 * scrollToPosition turns a text position into a caret rect, scrollToRect measures the visible rect
 * in content coordinates, and computeScrollOffset returns the x and y distances, which are applied
 * smoothly or at once. The static rects are scratch space that each call overwrites.
 */
package cn.norvavio.note.edit.util;

import android.content.Context;
import android.graphics.Rect;

import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout2.PointPosition;

public class ScrollHelper {
     static int minMargin = -1;
     static Rect tempRect = new Rect();
     static  Rect visibleRect = new Rect();

    /**
     * The margin is 24 dp, computed from the first context seen and then cached; at density 3 it
     * is 72 px.
     */
    private static int getMinMargin(Context context) {
        if (minMargin < 0) {
            minMargin = (int) (DisplayUtil.getDensity(context) * 24.0f);
        }

        return minMargin;
    }

    private static final boolean scrollToRect(NoteEditView edit,int left,int top,int right,int bottom,boolean smooth, int offset){

        edit.stopFling() ;
        tempRect.set(left, top, right, bottom);

        edit.fillVisibleRect(visibleRect);
        // Subtracting the toolbar height keeps the target above the toolbar. The offset by the
        // scroll position then puts the visible rect in the same content coordinates as the caret
        // rect.
        visibleRect.bottom -= edit.getToolbarHeight();

        final int scrollX = edit.getScrollX();
        final int scrollY = edit.getScrollY();

        visibleRect.offset(scrollX,scrollY);

        int[] offsets = computeScrollOffset(edit.getContext(), tempRect, visibleRect);
        int offsetX = offsets[0];
        int offsetY = offsets[1];
        if (offsetX == 0 && offsetY == 0) {
            return false;
        }

        if (smooth) {
            edit.smoothScrollByDefault(offsetX, offsetY);
        }
        else {
            edit.scrollBy(offsetX, offsetY);
        }
        return true ;
    }

    public static final boolean  scrollToPosition(NoteEditView edit, NoteEditor.TextPosition inPos){
        PointPosition location = edit.getHitLocate().caretAt(inPos);
        if (location == null)  return false;

        edit.updateClipBottom();
        int posX = location.x;
        int posY = location.y;
        int offsetY = location.height;

        // The target extends below the caret by the caret radius, so that extra height is kept
        // visible as well.
        int caret_vScrollOffset = EditLayoutConfig.getCaretRadius();

        return scrollToRect(edit, posX, posY, posX, posY + offsetY + caret_vScrollOffset,true,0);
    }


    /**
     * Both offsets start at 0, so the first test reduces to dropping the margin when the visible
     * height cannot hold the selection plus the margin.
     */
    private static int[] computeScrollOffset(Context context,Rect selection,Rect visible){
        int offsetY = 0;
        int offsetX = 0;

        int minMargin = getMinMargin(context);

        if ((offsetX + visible.height()) <= selection.height() + minMargin
                + offsetY)
            minMargin = 0;

        // With visible 0..1000, margin 72 and selection 950..990, 990 is not below 928, so
        // vertical = 990 - 1000 + 72 = 62 and the view scrolls down by 62. A selection whose top
        // is at or above the visible top gives a zero or negative offset, which scrolls up to it.
        if (selection.top > offsetY + visible.top) {
            if (selection.bottom < visible.bottom - minMargin) {
                offsetY = 0;
            } else {
                int vertical = selection.bottom - visible.bottom + minMargin;
                // keep the top of the selection visible
                if (visible.top + vertical > selection.top)
                    offsetY = selection.top - visible.top;
                else
                    offsetY = vertical;
            }
        } else {
            offsetY = selection.top - (offsetY + visible.top);
        }
        // The horizontal case uses no margin. A rect reaching the right edge scrolls right by its
        // overflow, and one at or left of the left edge scrolls left to it.
        if (selection.left > offsetX + visible.left) {
            if (selection.right < visible.right)
                offsetX = 0;
            else
                offsetX = selection.right - visible.right;
        } else {
            offsetX = selection.left - visible.left;
        }
        return new int[]{offsetX, offsetY};
    }
}
