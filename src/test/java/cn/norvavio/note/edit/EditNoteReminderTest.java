/*
 * Sets a reminder and then a group from the editor's title bar, confirming each dialog through its
 * OK text, and checks the view's fields and, for the group, the property the note service stores.
 * The reminder is compared with the time the RemindDialog had selected; moving the note into a
 * group goes through SaveToGroupDialog and a further confirm dialog and must clear the reminder.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteReminderTest extends EditNoteActivityTest {

    /** A reminder, then a group, set from the title bar are kept for the note. */
    @Test
    public void reminderFromTheTitleBar() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("call back", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_remind).performClick();
        // The dialog opens once the note's stored reminder has come back from the note service.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof cn.norvavio.note.base.remind.RemindDialog);
        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind instanceof cn.norvavio.note.base.remind.RemindDialog);
        // The dialog's preselected time is read before OK, so the test needs no time value of its
        // own.
        long chosen = ((cn.norvavio.note.base.remind.RemindDialog) remind).getSelectedTime();
        remind.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // OK may open a second dialog; it is confirmed only when it is a new dialog and showing,
        // so the test passes whether or not one appears.
        if (confirm != remind && confirm.isShowing()) {
            confirm.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(chosen, view.getRemindTime());

        // A group chosen from the title bar is stored for the note; a note in a group has no
        // reminder, so moving it asks first and the reminder goes.
        cn.norvavio.note.model.NoteGroup work = new cn.norvavio.note.model.NoteGroup();
        work.setId("g-work");
        work.setName("work");
        // The group is created through the client before the group dialog opens, so that it can
        // appear in the dialog's list.
        cn.norvavio.note.noteservice.controller.NoteServiceClient.getInstance().createOrUpdateGroup(work,
                new cn.norvavio.note.noteservice.controller.NoteServiceClient.ClientCallbackAdapter<>());
        activity.findViewById(R.id.note_edit_title_group).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof cn.norvavio.note.main.group.SaveToGroupDialog);
        RecyclerView groups = ShadowDialog.getLatestDialog().findViewById(R.id.save_to_group_recycler);
        // Each pass measures and lays out the dialog's list at 600x800 until position 1 has a view
        // holder; position 1 is the row the test clicks as the new group.
        idleUntil(() -> {
            groups.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            groups.layout(0, 0, 600, 800);
            return groups.findViewHolderForAdapterPosition(1) != null;
        });
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Dialog move = ShadowDialog.getLatestDialog();
        // Choosing a group for a note with a reminder shows a further dialog, not the group dialog
        // again.
        assertTrue(move.isShowing() && !(move instanceof cn.norvavio.note.main.group.SaveToGroupDialog));
        move.findViewById(cn.norvavio.note.base.IdRes.dialog_ok_text).performClick();
        // Waits for both the group id and the cleared reminder, since the view may take them in at
        // different times.
        idleUntil(() -> "g-work".equals(view.getGroupId()) && view.getRemindTime() == 0);
        assertEquals("g-work", view.getGroupId());
        assertEquals(0, view.getRemindTime());
        // The title bar's group button shows as selected once the note is in a group.
        assertTrue(activity.findViewById(R.id.note_edit_title_group).isSelected());
        // Reads the property back from the service, so both the group and the cleared reminder are
        // checked where they are stored, not only in the view.
        cn.norvavio.note.model.NoteProperty stored = cn.norvavio.note.NoteHost.call(r ->
                cn.norvavio.note.noteservice.controller.NoteServiceClient.getInstance().readNotePropertyById(view.getNoteId(), r));
        assertEquals("g-work", stored.getGroupId());
        assertEquals(0, stored.getRemindTime());
    }
}
