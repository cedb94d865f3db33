/*
 * Month page: always 42 days, starting at the Sunday on or before the 1st of the selected date's
 * month.
 */
package cn.norvavio.note.base.calendar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

/**
 * Six weeks of day cells starting with the week that holds the 1st of the selected month.
 */
public class MonthAdapter extends DayGridAdapter {

    public MonthAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    protected void buildDays(Calendar selected, List<Calendar> days) {
        Calendar first = (Calendar) selected.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar day = sundayOf(first);
        // Six weeks always cover a month: the page starts at most six days before the 1st, and 6 +
        // 31 = 37 ≤ 42.
        for (int i = 0; i < 6 * 7; i++) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    protected boolean isInPage(Calendar day, Calendar selected) {
        // Days from the neighbouring months fail this test and are drawn light.
        return day.get(Calendar.MONTH) == selected.get(Calendar.MONTH)
                && day.get(Calendar.YEAR) == selected.get(Calendar.YEAR);
    }
}
