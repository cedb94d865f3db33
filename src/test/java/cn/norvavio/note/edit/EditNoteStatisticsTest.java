/*
 * Types two lines into a new note, selects part of them, opens the statistics dialog from the
 * editor's More popup and checks the counts on both pages of its pager. The helpers openNew,
 * editor, keyboard, enter and latestPopup come from EditNoteActivityTest. The main looper is idled
 * after each step so that edits and clicks have taken effect before the next step reads them.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.R;

public class EditNoteStatisticsTest extends EditNoteActivityTest {

    /**
     * The More menu's statistics count characters with and without blanks, and words, of
     * the note on one page and of the selected text on the other, which it opens on.
     */
    @Test
    public void statisticsCountTheNoteAndTheSelection() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        InputConnection ic = keyboard(view);
        ic.commitText("two words", 1);
        // Ending the first line here makes "and more" a second paragraph, so the selection set
        // below crosses a line break.
        enter(view);
        ic.commitText("and more", 1);
        ShadowLooper.idleMainLooper();
        // "words" to "and" across the line break, as a drag of the selection handles sets it.
        view.getNote().getSelection().applyStyle(0, 4, 1, 3);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.note_edit_title_more).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow more = latestPopup();
        more.getContentView().findViewById(R.id.note_edit_statistic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ViewPager pager = dialog.findViewById(R.id.note_edit_statistic_viewpaper);
        // The dialog fills its numbers in later. The loop waits up to 50 rounds of 20 ms for page
        // 1's word count to get text. If the time runs out it does not fail; the assertions below
        // report what was shown.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            // Pages are found by a tag equal to their position. Before the pager has created page
            // 1 there is no view to read, hence the null check.
            TextView words = pager.findViewWithTag(1) == null ? null : pager.findViewWithTag(1).findViewById(R.id.note_edit_dialog_item_wotd_tv);
            if (words != null && words.getText().length() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        // The dialog opens on page 1, the selection page, not on the whole-note page.
        assertEquals(1, pager.getCurrentItem());
        // Line breaks split words but count as no character.
        assertCounts(pager.findViewWithTag(0), "17", "15", "4");
        // The selection is "words" (5) and "and" (3), which gives 8 characters. It holds no blank,
        // so both counts are 8, and the line break between the parts makes 2 words.
        assertCounts(pager.findViewWithTag(1), "8", "8", "2");
    }

    /**
     * Compares the shown text of the page's three count fields as strings, in the order: with
     * blanks, without blanks, words.
     */
    private static void assertCounts(View page, String withBlanks, String withoutBlanks, String words) {
        assertEquals(withBlanks, ((TextView) page.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).getText().toString());
        assertEquals(withoutBlanks, ((TextView) page.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).getText().toString());
        assertEquals(words, ((TextView) page.findViewById(R.id.note_edit_dialog_item_wotd_tv)).getText().toString());
    }
}
