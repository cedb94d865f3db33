/*
 * Computes month and week distances between two calendars for the calendar pagers.
 */
package cn.norvavio.note.base.calendar;

import java.util.Calendar;

/**
 * Date arithmetic for the calendar pagers, whose page 1000 holds the current month or week.
 */
public class CalendarUtils {

    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Whole months from current to target, negative when target lies before.
     */
    public static int monthsBetween(Calendar target, Calendar current) {
        // Uses only the year and month fields: target January of the next year against current
        // December gives 12 + 0 − 11 = 1.
        return (target.get(Calendar.YEAR) - current.get(Calendar.YEAR)) * 12
                + target.get(Calendar.MONTH) - current.get(Calendar.MONTH);
    }

    /**
     * Whole weeks (Sunday to Saturday) from current to target, negative when target lies before.
     */
    public static int countSundays(Calendar target, Calendar current) {
        // Both dates are first moved to midnight of their week's Sunday, so the day within the
        // week does not matter.
        long millis = weekStart(target) - weekStart(current);
        // Rounded, so an hour of daylight saving between the two Sundays does not drop a week.
        return (int) Math.round(millis / (7 * 24 * 3600 * 1000.0));
    }

    private static long weekStart(Calendar date) {
        // A fresh calendar with only the date set drops the time of day; adding SUNDAY minus the
        // weekday goes back, e.g. Wednesday (4) moves back 3 days.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c.getTimeInMillis();
    }
}
