/*
 * Sends editor commands by their string ids through the view's command center and checks paragraph
 * type, bold and undo in the note model. It then taps a checklist item's checkbox and reads the
 * saved note file to see the tick kept on disk. Type changes are checked at once; bold and undo
 * are checked only after the main looper has idled.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.norvavio.note.core.ParagraphProperty;
import cn.norvavio.note.core.TaskType;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout.NoteItem;

public class EditNoteFormatTest extends EditNoteActivityTest {

    /**
     * The commands the format panel, the bottom bar and the style menu send set paragraph
     * types and bold; undo reverts the last change; a tap on a checklist item's checkbox ticks it.
     * (The panel itself opens only over a shown keyboard.)
     */
    @Test
    public void paragraphFormatsBoldAndUndo() throws Exception {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        InputConnection ic = keyboard(view);
        ic.commitText("groceries", 1);
        ShadowLooper.idleMainLooper();

        // Each style command replaces the paragraph's type rather than adding to it, so the last
        // one, checklist, is the type undo must leave in place.
        view.getCommandCenter().dispatchCommand("ID_STYLE_NUMBER_LIST");
        assertEquals(ParagraphProperty.ORDERED_LIST, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_TITLE");
        assertEquals(ParagraphProperty.HEADING_1, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_CHECK_LIST");
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());

        // Selection 0..9 covers all of "groceries", so run 0 of the first paragraph is the bolded
        // text.
        ic.setSelection(0, 9);
        view.getCommandCenter().dispatchCommand("ID_BOLD");
        ShadowLooper.idleMainLooper();
        assertTrue(view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());

        view.getCommandCenter().dispatchCommand("ID_RECOVER");
        ShadowLooper.idleMainLooper();
        assertTrue(!view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());

        // A tap on the checkbox (left of the item's text) ticks it; the note file keeps the tick.
        NoteItem item = view.getLayouts().getItemAt(0);
        // The tap lands half a checkbox width left of the item's left edge, at the item's vertical
        // middle, which is where the checkbox is drawn beside the text.
        tap(view, item.getLeft() - EditLayoutConfig.getCheckboxSize() / 2, item.getTop() + item.getHeight2() / 2);
        assertTrue(((TaskType) view.getNote().getParagraphs().get(0).getProperty().getType()).isChecked());
        String dir = view.getNote().getBaseDir();
        // Going back saves the note; the file named "note" in the note's base directory then holds
        // the item in Markdown task form.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        String saved = new String(Files.readAllBytes(new File(dir, "note").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("- [x] groceries"));
    }
}
