/*
 * Scrolls a vertical list toward a position with animation by estimating the pixel distance. Any
 * exception during the estimate falls back to an instant jump that puts the position at the top.
 * One example is getChildAt(0) returning null when no rows are laid out.
 */
package cn.norvavio.note.base.recyclerview;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class SmoothScrollRecyclerView extends BaseListRecyclerView {

    public SmoothScrollRecyclerView(Context context) {
        super(context);
    }

    public SmoothScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void scrollToPositionSmooth(int position) {
        try {
            // Estimates the distance from the height of the first visible child
            int firstVisiblePos = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            int y;
            // Take first visible 3, a row height of 100 and a top of -40. Target 6 gives y = 3*100
            // - 40 = 260, and target 1 gives y = -(2*100 + 40) = -240.
            if (position <= firstVisiblePos) {
                y = -((firstVisiblePos - position) * getChildAt(0).getHeight() - getChildAt(0).getTop());
            } else {
                y = (position - firstVisiblePos) * getChildAt(0).getHeight() + getChildAt(0).getTop();
            }

            // Stops one pixel short of the estimate, unless getScrollY plus that distance would go
            // below zero.
            if (getScrollY() + y - 1 >= 0) {
                smoothScrollBy(0, y - 1);
            } else {
                smoothScrollBy(0, y);
            }
        } catch (Exception e) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

}
