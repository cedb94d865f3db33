/*
 * Wheel of calendar days with 730 entries, starting 365 days before the current calendar, each
 * labelled "MM-dd" plus a localized weekday name. Index i is baseMillis plus i whole days.
 * Selecting an item replaces calendar with that day, and setCalendar rebuilds the range around a
 * new date and drops the cached labels. On the first non-empty layout the wheel scrolls to the
 * current date, and the width is measured once from a sample label.
 */
package cn.norvavio.note.base.remind;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.LruCache;

import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.util.DisplayUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayWheelView extends WheelView {

    /**
     * getCalendarAt adds whole days to baseMillis, so calendar keeps the original time of day
     * along with the chosen date.
     */
    Calendar calendar;
    Calendar minCalendar;
    Calendar maxCalendar;

    private int measuredWidth;
    private long baseMillis;
    private int dayCount;
    private String[] weekdayNames;

    /**
     * Holds up to 20 labels keyed by index. They are valid only for the current baseMillis, which
     * is why setCalendar evicts them all.
     */
    private LruCache<Integer, String> labelCache;
    private boolean firstLayoutPending = true;

    public DayWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelCache = new LruCache<>(20);
        calendar = Calendar.getInstance();

        initDays();
    }

    // The wheel covers one year before and one year after the current calendar.
    private void initDays() {
        minCalendar = Calendar.getInstance();
        // This is 365 days of 24 hours. The long last factor keeps 525,600 × 60,000 from
        // overflowing int.
        minCalendar.setTimeInMillis(calendar.getTimeInMillis() - 365 * 24 * 60 * 60000L);
        maxCalendar = Calendar.getInstance();
        maxCalendar.setTimeInMillis(calendar.getTimeInMillis() + 365 * 24 * 60 * 60000L);

        // Indices run from 0 to 729, and the current date itself sits at index 365.
        dayCount = 2 * 365;
        baseMillis = minCalendar.getTimeInMillis();

        Resources res = getContext().getResources();
        weekdayNames = new String[] {
                res.getString(StringRes.public_sunday),
                res.getString(StringRes.public_monday),
                res.getString(StringRes.public_tuesday),
                res.getString(StringRes.public_wednesday),
                res.getString(StringRes.public_thursday),
                res.getString(StringRes.public_friday),
                res.getString(StringRes.public_saturday)
        };
    }

    private Calendar getCalendarAt(int day) {
        // The 24L keeps day times milliseconds in long arithmetic. For example, day 729 is about
        // 63 billion ms.
        long ms = baseMillis + day * 24L * 3600 * 1000;
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(ms);
        return c;
    }

    private String formatTwoDigits(int value) {
        if (value < 10) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    int getItemCount() {
        return dayCount;
    }

    @Override
    String getItemText(int index) {
        String cache = labelCache.get(index);
        if (cache != null) return cache;
        Calendar date = getCalendarAt(index);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);
        String s = formatTwoDigits(month) + "-" + formatTwoDigits(day);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekdayNames, which
        // starts with Sunday.
        int weekDay = date.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekDay >= 0 && weekDay < weekdayNames.length) {
            s += " " + weekdayNames[weekDay];
        }
        labelCache.put(index, s);
        return s;
    }

    @Override
    protected void onItemSelected(int position) {
        // calendar is updated before super, so whatever super.onItemSelected triggers already sees
        // the new day.
        calendar = getCalendarAt(position);
        super.onItemSelected(position);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String getCalendarText() {
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        return calendar.get(Calendar.YEAR) + "-" + formatTwoDigits(month) + "-" + formatTwoDigits(day);
    }

    public void setCalendar(Calendar calendar) {
        // The passed Calendar itself becomes the new centre, and the range and base are recomputed
        // from it.
        this.calendar = calendar;
        initDays();
        labelCache.evictAll();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once, on the first changed layout with non-zero height.
        if (changed && (bottom - top > 0) && firstLayoutPending) {
            firstLayoutPending = false;

            // Right after initDays, the day difference is 365, so the scroll target is index 364,
            // one before the current date.
            int offset = (int) ((calendar.getTimeInMillis() - minCalendar.getTimeInMillis()) / (24 * 3600 * 1000L)) - 1;

            scrollTo(0, getItemOffset(offset));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is computed only once, from a sample "00-00" label with the Monday name, plus
        // horizontal padding. The measured height from super is kept.
        if (measuredWidth <= 0) {
            measuredWidth = (int) new StaticLayout("00-00 " + getResources().getString(StringRes.public_monday), itemPaint,
                    DisplayUtil.getScreenWidth(getContext()), Layout.Alignment.ALIGN_CENTER, 1, 0, true).getLineWidth(0);
            measuredWidth += (getPaddingLeft() + getPaddingRight());
        }
        setMeasuredDimension(measuredWidth, getMeasuredHeight());
    }
}
