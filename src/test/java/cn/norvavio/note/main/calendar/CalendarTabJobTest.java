/*
 * Runs the calendar tab inside a Robolectric MainActivity against a fresh note store and service
 * client, and seeds notes with reminders through the service before the tab opens. Every check
 * polls with NoteHost.until, because the list fills and the service answers asynchronously on the
 * main looper. The first test checks the list order, the marked days, the month title and the
 * bell. The second picks days in the week row, lets the list's scroll settle, and reads the top
 * fully shown row.
 */
package cn.norvavio.note.main.calendar;

import static cn.norvavio.note.NoteHost.call;
import static cn.norvavio.note.NoteHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.calendar.DateFilterManager;
import cn.norvavio.note.db.DaoManager;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.remind.RemindManager;

/**
 * The calendar tab lists the notes with reminders in time order, marks their days, a tap
 * on a row's bell marks the reminder done, and a day picked in the week row brings that day's
 * notes to the top of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabJobTest {

    /**
     * Each test is a new app start: the store (a process singleton) opens on this app's files and
     * the service client binds this app's service.
     */
    @Before
    public void setUp() throws Exception {
        // The private constructor is reached by reflection and the result replaces the static
        // instance field, so this test's store is a new object rather than one left over from an
        // earlier test in the same JVM.
        Constructor<DaoManager> store = DaoManager.class.getDeclaredConstructor();
        store.setAccessible(true);
        Field instance = DaoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, store.newInstance());
        for (String name : new String[]{"NoteServiceClient", "NoteServiceController"}) {
            // Both singletons are reset, so their next getInstance builds objects for this test's
            // application.
            NoteHost.clearStatic(Class.forName("cn.norvavio.note.noteservice.controller." + name), "mInstance");
        }
    }

    @After
    public void tearDown() {
        // JUnit calls @After methods whether the test passed or failed.
        RemindManager.destroy();
    }

    private static CalendarFragment openTab(Application app) {
        // The TAB_INDEX extra of 1 makes the activity open on the calendar tab, and setup() runs
        // it through create, start and resume, so the fragment exists when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("TAB_INDEX", 1)).setup().get();
        // If the container holds any other fragment, this cast throws ClassCastException.
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void note(final String id, String title, final long remindAt) {
        final NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle(title);
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
        // The reminder is set by id after the note with that id has been created or updated.
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().setRemind(id, remindAt, 1, cb));
    }

    @Test
    public void calendarTabListsAndMarksReminderDaysAndTheBellMarksDone() {
        Application app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        note("c2", "Dentist", later.getTimeInMillis());
        // c1 is stored second but is due first (in one hour rather than three days), so the order
        // checked below comes from reminder time, not from insertion order.
        note("c1", "Call mum", System.currentTimeMillis() + 3600 * 1000L);

        final CalendarFragment tab = openTab(app);
        until("the day's reminders listed", () -> tab.remindAdapter.getContentItemCount() == 2);
        assertEquals("c1", tab.remindAdapter.getItem(0).getInfo().getId());
        assertEquals("c2", tab.remindAdapter.getItem(1).getInfo().getId());
        // Both reminder days, today and three days on, must be allowed by the date filter; that is
        // how the calendar marks them.
        assertTrue(DateFilterManager.getInstance().isAllowed(later.getTime()));
        assertTrue(DateFilterManager.getInstance().isAllowed(Calendar.getInstance().getTime()));
        // The title is the current year, a dot, then the two-digit month.
        assertEquals(String.format("%tY.%<tm", Calendar.getInstance()),
                ((TextView) tab.getView().findViewById(R.id.calendar_title_text)).getText().toString());

        // the bell of the first row: done (status 2)
        until("the rows laid out", () -> tab.remindRecyclerView.getChildCount() == 2);
        // Row 0 is c1, the earliest reminder.
        tab.remindRecyclerView.getChildAt(0).findViewById(R.id.remind_complete_icon).performClick();
        until("the reminder marked done", () -> {
            // The status is read back through the service, so the check waits until the tap has
            // reached the stored note.
            Note note = call(cb -> NoteServiceClient.getInstance().readNoteById("c1", cb));
            return note.getProperty().getRemindStatus() == 2;
        });
    }

    /** This week's page of the week row: its first cell is this week's Sunday. */
    private static ViewGroup weekRow(CalendarFragment tab, Calendar sunday) {
        // The pager can hold neighbouring weeks' pages as children, so each loaded page is tested.
        ViewGroup pager = tab.getView().findViewById(R.id.week_layout).findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // A page matches when it has seven cells and its first cell reads the Sunday's day of
            // month. If that Sunday is the 14th, the cell must read "14"; the neighbouring weeks
            // start on other numbers.
            if (page.getChildCount() == 7 && String.valueOf(sunday.get(Calendar.DAY_OF_MONTH))
                    .equals(((TextView) page.getChildAt(0)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page for this week");
    }

    /** Taps a day of the week row; the list's first whole row once its scroll has ended. */
    private static Note pick(CalendarFragment tab, ViewGroup week, int dayOfWeek) {
        // Cells run Sunday to Saturday, so Calendar.SUNDAY (1) is cell 0 and Calendar.SATURDAY (7)
        // is cell 6.
        week.getChildAt(dayOfWeek - 1).performClick();
        RecyclerView list = tab.remindRecyclerView;
        // The main looper is idled in 100 ms steps. There are always at least five steps (500 ms)
        // so the scroll has a chance to start, and at most fifty (5 s); past five, it goes on only
        // while the list is still scrolling.
        for (int i = 0; i < 50 && (i < 5 || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Taking the first completely visible row, not the first partly visible one, gives the row
        // the scroll brought to the top.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return tab.remindAdapter.getItem(first);
    }

    @Test
    public void pickingADayBringsThatDaysNotesToTheTop() {
        Application app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        // ten reminders on this week's Sunday and ten on its Saturday
        Calendar sunday = Calendar.getInstance();
        // SUNDAY is 1, so on a Wednesday (4) this adds -3 and lands on this week's Sunday; on a
        // Sunday it adds 0.
        sunday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
        sunday.set(Calendar.HOUR_OF_DAY, 8);
        Calendar saturday = (Calendar) sunday.clone();
        // Adding six days to the clone gives the Saturday of the same week, also at hour 8.
        saturday.add(Calendar.DAY_OF_MONTH, 6);
        for (int i = 0; i < 10; i++) {
            // Each day's reminders are one minute apart, so su0 and sa0 are the earliest of their
            // days.
            note("su" + i, "Sunday " + i, sunday.getTimeInMillis() + i * 60000L);
            note("sa" + i, "Saturday " + i, saturday.getTimeInMillis() + i * 60000L);
        }

        final CalendarFragment tab = openTab(app);
        until("the day's reminders listed", () -> tab.remindAdapter.getContentItemCount() == 20);
        ViewGroup week = weekRow(tab, sunday);
        assertEquals("su0", pick(tab, week, Calendar.SUNDAY).getInfo().getId());
        // sa0 must reach the top after Sunday's pick, so the list has moved past all ten Sunday
        // rows.
        assertEquals("sa0", pick(tab, week, Calendar.SATURDAY).getInfo().getId());
        // The title follows the picked day, so it shows Saturday's month even when that Saturday
        // falls in the next month.
        assertEquals(String.format("%tY.%<tm", saturday),
                ((TextView) tab.getView().findViewById(R.id.calendar_title_text)).getText().toString());
    }
}
