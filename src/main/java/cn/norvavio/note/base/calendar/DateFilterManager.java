/*
 * Keeps one shared DateFilter behind a lazily created singleton and answers isAllowed by
 * delegating to it; while no filter is set, every date is rejected.
 */
package cn.norvavio.note.base.calendar;

import java.util.Date;

public class DateFilterManager implements DateFilter {

    private DateFilter mFilter;
    private static DateFilterManager sFilterManager;

    private DateFilterManager() {

    }

    public static DateFilterManager getInstance() {
        // The lock is taken only while no instance exists, and the second check stops two threads
        // from both creating one.
        if (sFilterManager == null) {
            synchronized (DateFilterManager.class) {
                if (sFilterManager == null) {
                    sFilterManager = new DateFilterManager();
                }
            }
        }
        return sFilterManager;
    }


    public void setFilter(DateFilter filter) {
        mFilter = filter;
    }

    @Override
    public boolean isAllowed(Date date) {
        return mFilter != null && mFilter.isAllowed(date);
    }
}
