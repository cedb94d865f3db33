/*
 * Linear layout that hands both touch interception and touch handling to an attached CalendarView,
 * so the calendar decides when a drag over this layout is taken and how it is processed.
 */
package cn.norvavio.note.base.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CalendarLinearLayout extends LinearLayout {
    private CalendarView calendarView;
    public CalendarLinearLayout(Context context) {
        super(context);
    }

    public CalendarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Until setCalendarView is called, or after it is given null, the layout behaves like a
        // plain LinearLayout.
        if (calendarView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return calendarView.shouldInterceptDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (calendarView == null) {
            return super.onTouchEvent(event);
        }
        return calendarView.handleDragTouch(event);
    }

    public void setCalendarView(CalendarView calendarView) {
        this.calendarView = calendarView;
    }
}
