/*
 * Week page: seven days starting from the Sunday on or before the selected date.
 */
package cn.norvavio.note.base.calendar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

/**
 * The seven day cells, Sunday to Saturday, of the selected date's week.
 */
public class WeekAdapter extends DayGridAdapter {

    public WeekAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    protected void buildDays(Calendar selected, List<Calendar> days) {
        Calendar day = sundayOf(selected);
        for (int i = 0; i < 7; i++) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    protected boolean isInPage(Calendar day, Calendar selected) {
        // Every day of the week counts as in the page, so none is drawn light, even when the week
        // crosses into another month.
        return true;
    }
}
