package cn.norvavio.note.base.calendar;

import java.util.Calendar;

/**
 * Told of the day picked in a calendar page.
 */
public interface OnDateChangeListener {
    void onDateSelected(Calendar date);
}
