package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.core.ParagraphProperty;

public class EditNoteFormatTest extends EditNoteActivityTest {

    /**
     * Job 3: the commands the format panel, the bottom bar and the style menu send set paragraph
     * types and bold; undo reverts the last change. (The panel itself opens only over a shown
     * keyboard.)
     */
    @Test
    public void paragraphFormatsBoldAndUndo() {
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        InputConnection ic = keyboard(view);
        ic.commitText("groceries", 1);
        ShadowLooper.idleMainLooper();

        view.getCommandCenter().dispatchCommand("ID_STYLE_NUMBER_LIST");
        assertEquals(ParagraphProperty.ORDERED_LIST, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_TITLE");
        assertEquals(ParagraphProperty.HEADING_1, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
        view.getCommandCenter().dispatchCommand("ID_STYLE_CHECK_LIST");
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());

        ic.setSelection(0, 9);
        view.getCommandCenter().dispatchCommand("ID_BOLD");
        ShadowLooper.idleMainLooper();
        assertTrue(view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());

        view.getCommandCenter().dispatchCommand("ID_RECOVER");
        ShadowLooper.idleMainLooper();
        assertTrue(!view.getNote().getParagraphs().get(0).getContent().getTextParagraph().runAt(0).isBold());
        assertEquals(ParagraphProperty.TODO, view.getNote().getParagraphs().get(0).getProperty().getTypeId());
    }
}
