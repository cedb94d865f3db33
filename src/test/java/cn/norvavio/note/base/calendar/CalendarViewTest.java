/*
 * Tests the calendar tab's CalendarView inflated from the tab's own layout, with a DateFilter that
 * decides which days are marked. open installs the filter on the DateFilterManager singleton,
 * inflates the layout, registers a listener that records picked dates, and links the
 * CalendarLinearLayout so drags resize the panel. drag sends a synthetic finger drag through the
 * window. One test then walks week view, month view, a pick, and closing and reopening. tearDown
 * clears the filter so it does not leak into later tests.
 */
package cn.norvavio.note.base.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.norvavio.note.R;
import cn.norvavio.note.me.HostApp;

/**
 * The calendar of the calendar tab, in the tab's own layout and wired as the tab wires it: days
 * with reminders carry a mark, the week row opens into the month grid by a drag on the divider and
 * closes again, and a day picked in the month is reported and followed by the week row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CalendarViewTest {

    private Activity activity;
    private CalendarView calendar;
    /**
     * Every date the calendar reports, in order.
     */
    private final List<Calendar> picked = new ArrayList<>();

    @After
    public void tearDown() {
        DateFilterManager.getInstance().setFilter(null);
    }

    /**
     * Compares year and day of year only, so the time of day is ignored.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private void open(final List<Calendar> reminderDays) {
        // A day counts as allowed, and is marked, exactly when it falls on one of the reminder
        // days.
        DateFilterManager.getInstance().setFilter(new DateFilter() {
            @Override
            public boolean isAllowed(Date date) {
                Calendar day = Calendar.getInstance();
                day.setTime(date);
                for (Calendar d : reminderDays) {
                    if (sameDay(d, day)) {
                        return true;
                    }
                }
                return false;
            }
        });
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.calendar_fragment, null);
        activity.setContentView(root);
        calendar = root.findViewById(R.id.note_calendar_view);
        calendar.setOnSelectListener(new OnDateChangeListener() {
            @Override
            public void onDateSelected(Calendar date) {
                picked.add(date);
            }
        });
        ((CalendarLinearLayout) root.findViewById(R.id.calendar_linear_layout)).setCalendarView(calendar);
        // Runs the layout and binding the inflation posted, so the pages hold their cells.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag from the top of the list panel by dy pixels. */
    private void drag(int dy) {
        // Global coordinates fit dispatchTouchEvent on the decor view, which routes the touch the
        // way a real finger would.
        Rect panel = new Rect();
        calendar.findViewById(R.id.bottom_layout).getGlobalVisibleRect(panel);
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        float x = panel.centerX();
        float y = panel.top;
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move offsets use integer division: for dy = 400 they are 26, 53, and so on up to
        // 400, and for dy = -400 they are -26 and onward to -400.
        int steps = 15;
        for (int i = 1; i <= steps; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
        }
        // The up event comes 60 ms after the last move, at the final point.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        // One simulated second lets the settle animation finish before the test checks the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<TextView> cells(RecyclerView page) {
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            // Every child of a page must be a TextView, otherwise this cast throws.
            cells.add((TextView) page.getChildAt(i));
        }
        return cells;
    }

    private static boolean marked(TextView cell) {
        // Index 3 of the compound drawables is the bottom one, the mark under the number.
        return cell.getCompoundDrawables()[3] != null;
    }

    @Test
    public void reminderDaysAreMarkedAndTheWeekOpensIntoTheMonthWhereADayIsPicked() {
        Calendar today = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        // Day 1, or day 2 when today is the 1st, so the two reminder days are always different.
        first.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        List<Calendar> reminderDays = new ArrayList<>();
        reminderDays.add(today);
        reminderDays.add(first);
        open(reminderDays);

        // the week row: Sunday to Saturday of this week, today selected and marked
        assertTrue(calendar.isWeekViewVisible());
        WeekLayout week = calendar.findViewById(R.id.week_layout);
        RecyclerView weekPage = week.pages.get(0);
        List<TextView> weekCells = cells(weekPage);
        assertEquals(7, weekCells.size());
        // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) is at index 3 of the Sunday-first
        // row.
        TextView todayCell = weekCells.get(today.get(Calendar.DAY_OF_WEEK) - 1);
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), todayCell.getText().toString());
        assertTrue(todayCell.isSelected());
        assertTrue(marked(todayCell));

        // dragged down: six weeks of this month, the two reminder days marked
        drag(400);
        assertFalse(calendar.isWeekViewVisible());
        // Kept so the partial drag at the end can be compared with a full opening.
        int openMargin = panelMargin();
        MonthLayout month = calendar.findViewById(R.id.month_layout);
        RecyclerView monthPage = null;
        // The month page is the one selected on today; if several match, the last one wins, and if
        // none matches, cells throws.
        for (RecyclerView page : month.pages) {
            if (sameDay(((MonthAdapter) page.getAdapter()).getSelectedDate(), today)) {
                monthPage = page;
            }
        }
        List<TextView> monthCells = cells(monthPage);
        // Six weeks of seven days.
        assertEquals(42, monthCells.size());
        List<String> marks = new ArrayList<>();
        for (TextView cell : monthCells) {
            if (marked(cell)) {
                marks.add(cell.getText().toString());
            }
        }
        List<String> expected = new ArrayList<>();
        // The expected days are in ascending order, which matches the grid's order; with today on
        // the 15th this gives ["1", "15"], and any other marked cell fails the check.
        for (int day = 1; day <= 31; day++) {
            if (day == first.get(Calendar.DAY_OF_MONTH) || day == today.get(Calendar.DAY_OF_MONTH)) {
                expected.add(String.valueOf(day));
            }
        }
        assertEquals(expected, marks);

        // a day picked in the month is reported, and the week row moves to it
        int index = 0;
        // index is the number of days from the Sunday of first's week to first; for a month
        // starting on a Thursday it is 4.
        for (Calendar day = DayGridAdapter.sundayOf(first); !sameDay(day, first); day.add(Calendar.DAY_OF_MONTH, 1)) {
            index++;
        }
        // Only the report caused by this click is counted.
        picked.clear();
        monthCells.get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertTrue(sameDay(first, picked.get(0)));
        boolean weekFollows = false;
        // Any week page selected on first is enough.
        for (RecyclerView page : week.pages) {
            weekFollows |= sameDay(((WeekAdapter) page.getAdapter()).getSelectedDate(), first);
        }
        assertTrue(weekFollows);

        // dragged up: back to the week row
        drag(-400);
        assertTrue(calendar.isWeekViewVisible());

        // with a day of the month's first week picked, a drag down part of the way opens it fully
        drag(200);
        assertFalse(calendar.isWeekViewVisible());
        // The top margin after the partial drag must equal the one after the full drag.
        assertEquals(openMargin, panelMargin());
    }

    private int panelMargin() {
        // The panel's top margin measures how far the month grid has pushed it down.
        return ((android.view.ViewGroup.MarginLayoutParams) calendar.findViewById(R.id.bottom_layout).getLayoutParams()).topMargin;
    }
}
