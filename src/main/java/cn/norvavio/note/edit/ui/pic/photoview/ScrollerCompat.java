/*
 * Puts fling scrolling behind one API, using OverScroller from API 9 and plain Scroller below it.
 * After fling, callers poll computeScrollOffset on each frame and read getCurrX and getCurrY while
 * it returns true; forceFinished stops the motion.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class ScrollerCompat {

    public static ScrollerCompat create(Context context) {
        // Below API 9 the older Scroller is used, which has no overscroll support.
        return (Build.VERSION.SDK_INT < 9) ? new LegacyScrollerCompat(context) : new OverScrollerCompat(context);
    }

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean computeScrollOffset();

    public abstract int getCurrX();

    public abstract int getCurrY();

    @TargetApi(9)
    private static class OverScrollerCompat extends ScrollerCompat {
        private OverScroller overScroller;

        public OverScrollerCompat(Context context) {
            overScroller = new OverScroller(context);
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
                int maxY, int overX, int overY) {
            // Passes the overscroll distances, so the fling can run past the bounds by up to overX
            // and overY.
            overScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        }

        @Override
        public void forceFinished(boolean finished) {
            overScroller.forceFinished(finished);
        }

        @Override
        public boolean computeScrollOffset() {
            return overScroller.computeScrollOffset();
        }

        @Override
        public int getCurrX() {
            return overScroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return overScroller.getCurrY();
        }
    }

    private static class LegacyScrollerCompat extends ScrollerCompat {
        private Scroller scroller;

        public LegacyScrollerCompat(Context context) {
            scroller = new Scroller(context);
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
                int maxY, int overX, int overY) {
            // overX and overY are dropped, so on these versions the fling stops at the minimum and
            // maximum bounds.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }
}
