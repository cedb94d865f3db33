package cn.norvavio.note.main.calendar;

import static cn.norvavio.note.remind.NoteServiceTestSupport.call;
import static cn.norvavio.note.remind.NoteServiceTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.remind.NoteServiceTestSupport;
import cn.norvavio.note.base.calendar.DateFilterManager;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * Job 2: the calendar tab lists the notes with reminders in time order, marks their days, and a
 * tap on a row's bell marks the reminder done.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabJobTest {

    private static void note(final String id, String title, final long remindAt) {
        final NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle(title);
        NoteServiceTestSupport.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
        NoteServiceTestSupport.<Void>call(cb -> NoteServiceClient.getInstance().setRemind(id, remindAt, 1, cb));
    }

    @Test
    public void calendarTabListsAndMarksReminderDaysAndTheBellMarksDone() {
        Application app = RuntimeEnvironment.getApplication();
        NoteHost.bindNoteService(app);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        note("c2", "Dentist", later.getTimeInMillis());
        note("c1", "Call mum", System.currentTimeMillis() + 3600 * 1000L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("TAB_INDEX", 1)).setup().get();
        final CalendarFragment tab = (CalendarFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        until(() -> tab.remindAdapter.getContentItemCount() == 2);
        assertEquals("c1", tab.remindAdapter.getItem(0).getInfo().getId());
        assertEquals("c2", tab.remindAdapter.getItem(1).getInfo().getId());
        assertTrue(DateFilterManager.getInstance().isAllowed(later.getTime()));
        assertTrue(DateFilterManager.getInstance().isAllowed(Calendar.getInstance().getTime()));
        assertEquals(String.format("%tY.%<tm", Calendar.getInstance()),
                ((TextView) tab.getView().findViewById(R.id.calendar_title_text)).getText().toString());

        // the bell of the first row: done (status 2)
        until(() -> tab.remindRecyclerView.getChildCount() == 2);
        tab.remindRecyclerView.getChildAt(0).findViewById(R.id.remind_complete_icon).performClick();
        until(() -> {
            Note note = call(cb -> NoteServiceClient.getInstance().readNoteById("c1", cb));
            return note.getProperty().getRemindStatus() == 2;
        });
    }
}
