/*
 * ViewPager that swallows the IllegalArgumentException its touch handling can throw, so a bad
 * pointer index ends in a dropped event instead of a crash.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the photo viewer. A pinch zoom inside a page can hand the pager a pointer index it
 * no longer knows (IllegalArgumentException); such events are dropped.
 */
public class CustViewPager extends ViewPager {

    public CustViewPager(Context context) {
        super(context);
    }

    public CustViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Reported as not handled, so the pager takes no further action on this event.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepted, so the event goes on to the page inside.
            return false;
        }
    }
}
