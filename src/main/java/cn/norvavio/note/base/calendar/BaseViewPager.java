/*
 * Makes a ViewPager claim a gesture early: once the finger strays more than 4 px horizontally from
 * the last X it recorded, it intercepts instead of leaving the touch to child views.
 */
package cn.norvavio.note.base.calendar;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {
	/**
	 * X of the last event passed to the default interception, set on each down and on each small
	 * move.
	 */
	private int mLastMotionX = 0;

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			mLastMotionX = (int) event.getX();
			return super.onInterceptTouchEvent(event);
		} else {
		    int mPagingTouchSlop = 4;
		    // Example: last X 100, event at 103 differs by 3, so X becomes 103 and the default
		    // decides; at 110 it differs by 7 and the pager intercepts.
		    if (Math.abs((int) event.getX() - mLastMotionX) <= mPagingTouchSlop) {
				mLastMotionX = (int) event.getX();
				return super.onInterceptTouchEvent(event);
			}
		}
		return true;
    }
}
