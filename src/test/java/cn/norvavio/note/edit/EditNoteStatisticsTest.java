package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteStatisticsTest extends EditNoteActivityTest {

    /** Job 6: the More menu's statistics count characters with and without blanks, and words. */
    @Test
    public void statisticsCountTheNote() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        keyboard(view).commitText("two words", 1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow more = latestPopup();
        more.getContentView().findViewById(R.id.note_edit_statistic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            TextView words = dialog.findViewById(R.id.note_edit_dialog_item_wotd_tv);
            if (words != null && words.getText().length() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals("9", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).getText().toString());
        assertEquals("8", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).getText().toString());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.note_edit_dialog_item_wotd_tv)).getText().toString());
    }
}
