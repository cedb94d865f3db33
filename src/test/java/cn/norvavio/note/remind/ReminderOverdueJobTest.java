/*
 * Arms a reminder an hour out through the service, then moves its stored time ten minutes into the
 * past and reruns the application's onCreate to act as a fresh start. That start is expected to
 * open the reminder screen for the missed time, and finishing it is expected to open
 * RemindOverdueActivity.
 */
package cn.norvavio.note.remind;

import static cn.norvavio.note.NoteHost.bindNoteService;
import static cn.norvavio.note.NoteHost.call;
import static cn.norvavio.note.NoteHost.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.dao.NoteDao;
import cn.norvavio.note.db.DaoManager;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.remind.ui.ReMinderNotifyActivity;

/**
 * Overdue: a reminder whose time passed while the app was not running rings at the next
 * start; once the user has handled it, the overdue hint shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderOverdueJobTest {

    @Test
    public void missedReminderRingsAtStartThenTheOverdueHintShows() {
        Application app = RuntimeEnvironment.getApplication();
        bindNoteService(app);
        final NoteInfo info = new NoteInfo();
        info.setId("n1");
        info.setTitle("Call Anna");
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
        final long armed = System.currentTimeMillis() + 3600 * 1000L;
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().setRemind("n1", armed, 1, cb));

        // the app is down while the reminder's time passes; the next start re-arms what t_remind holds
        NoteProperty missed = call(cb -> NoteServiceClient.getInstance().readNotePropertyById("n1", cb));
        missed.setRemindTime(System.currentTimeMillis() - 10 * 60 * 1000L);
        ((NoteDao) DaoManager.getInstance().getDao("NOTE")).saveFolder(missed);
        // onCreate is called directly on the running application to run its startup path again.
        app.onCreate();

        until("the reminder screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        // This consumes the intent, so the wait at the end sees only what finishing starts.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ReMinderNotifyActivity.class.getName(), shown.getComponent().getClassName());
        ReMinderNotifyActivity screen = Robolectric.buildActivity(ReMinderNotifyActivity.class, shown).setup().get();
        screen.findViewById(R.id.reminder_finish_btn).performClick();

        until("the reminder screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(RemindOverdueActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
