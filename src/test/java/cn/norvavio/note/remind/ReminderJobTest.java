/*
 * Exercises the reminder flow end to end under Robolectric; every service request goes through
 * NoteHost.call, and the test reads its return value as the request's answer. setFromEditor arms
 * the first reminder through the editor's two dialogs and returns the dialog's selected time. ring
 * waits for the shadow alarm manager to hold an alarm at that time, fires it and builds the screen
 * from the intent it started. property rereads the stored property on each call, so the until
 * polls see later writes.
 */
package cn.norvavio.note.remind;

import static cn.norvavio.note.NoteHost.bindNoteService;
import static cn.norvavio.note.NoteHost.call;
import static cn.norvavio.note.NoteHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.remind.ui.ReMinderNotifyActivity;

/**
 * A reminder set on a note from the editor arms the alarm at its time; when the alarm fires the reminder
 * screen shows the note's text and the user marks it done or snoozes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The cast lets shadowOf return the alarm shadow, which lets the test peek at and fire
        // scheduled alarms without real time passing.
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        bindNoteService(app);
        final NoteInfo info = new NoteInfo();
        info.setId("n1");
        info.setTitle("Buy milk");
        // The leading space matters: the screen is expected to show title and content joined, "Buy
        // milk" + " at six" = "Buy milk at six".
        info.setContent(" at six");
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
    }

    /** Opens the note in the editor, taps its bell, and confirms the dialog's time and the move to the calendar. */
    private long setFromEditor() {
        Note note = call(cb -> NoteServiceClient.getInstance().readNoteById("n1", cb));
        Intent open = new Intent(app, EditNoteActivity.class).putExtra("type", 2).putExtra("note", GsonUtils.toJson2(note));
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        editor.findViewById(R.id.note_edit_title_remind).performClick();
        until("the reminder dialog", () -> ShadowDialog.getLatestDialog() instanceof RemindDialog);
        RemindDialog dialog = (RemindDialog) ShadowDialog.getLatestDialog();
        // The time is read before confirming, so this is the dialog's default choice; the test
        // later requires it to be in the future and the alarm to ring exactly then.
        long time = dialog.getSelectedTime();
        dialog.findViewById(R.id.dialog_ok_text).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // OK opens a second dialog; the inequality makes sure the latest dialog really changed
        // before its OK is pressed.
        assertTrue(confirm instanceof OkCancelDialog && confirm != dialog);
        confirm.findViewById(R.id.dialog_ok_text).performClick();
        until("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        return time;
    }

    /** Fires the alarm set for that time and opens the screen it starts. */
    private ReMinderNotifyActivity ring(final long time) {
        // the alarm is armed when the service's answer reaches the reminder manager
        until("the alarm at the set time", () -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().getTriggerAtMs() == time);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(time, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        until("the reminder screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        // This removes the intent from the shadow's queue, so the next peek sees only activities
        // started later.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ReMinderNotifyActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(ReMinderNotifyActivity.class, shown).setup().get();
    }

    private NoteProperty property() {
        return call(cb -> NoteServiceClient.getInstance().readNotePropertyById("n1", cb));
    }

    @Test
    public void reminderRingsWithTheNoteTextAndIsMarkedDoneOrSnoozed() {
        long time = setFromEditor();
        assertTrue(time > System.currentTimeMillis());
        ReMinderNotifyActivity screen = ring(time);
        TextView content = screen.findViewById(R.id.reminder_content);
        assertEquals("Buy milk at six", content.getText().toString());

        screen.findViewById(R.id.reminder_finish_btn).performClick();
        // The finish result arrives through the service, so the status is polled until it reads 2.
        until("the reminder done", () -> property().getRemindStatus() == 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(screen.isFinishing());

        // Two hours ahead (7,200,000 ms), well clear of the fifteen-minute snooze checked below.
        final long later = System.currentTimeMillis() + 7200 * 1000L;
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().setRemind("n1", later, 1, cb));
        ReMinderNotifyActivity again = ring(later);
        again.findViewById(R.id.reminder_pause_btn).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.remind_later_layout).getVisibility());
        // Taken before the click: with before = T, the snoozed time must be at least T + 900,000
        // ms and at most now + 900,000 ms, which allows for the clock moving during the wait.
        long before = System.currentTimeMillis();
        again.findViewById(R.id.time_quarters).performClick();
        until("the reminder snoozed", () -> property().getRemindTime() >= before + 15 * 60 * 1000L
                && alarms.peekNextScheduledAlarm() != null);
        long snoozed = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(snoozed >= before + 15 * 60 * 1000L && snoozed <= System.currentTimeMillis() + 15 * 60 * 1000L);
        assertEquals(1, property().getRemindStatus());
    }
}
