/*
 * Predicate over days, consulted when deciding whether a calendar cell shows a mark.
 */
package cn.norvavio.note.base.calendar;

import java.util.Date;

/**
 * Decides which days of the calendar carry a mark.
 */
public interface DateFilter {
    boolean isAllowed(Date date);
}
