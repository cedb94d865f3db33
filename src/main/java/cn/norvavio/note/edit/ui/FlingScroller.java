/*
 * OverScroller for the editor; isScrolling is true while a fling or smooth scroll is still
 * running.
 */
package cn.norvavio.note.edit.ui;

import android.content.Context;
import android.widget.OverScroller;

/**
 * Scroller of the editor's fling and smooth scroll.
 */
public class FlingScroller extends OverScroller {

    public FlingScroller(Context context) {
        super(context);
    }

    public boolean isScrolling() {
        return !isFinished();
    }
}
