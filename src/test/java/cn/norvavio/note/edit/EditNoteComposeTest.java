/*
 * Checks that a word composed by the keyboard in the middle of a line goes in without eating the
 * text after the cursor, both in the note model and in the extracted text the keyboard reads back.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class EditNoteComposeTest extends EditNoteActivityTest {

    /**
     * A word the keyboard composes in the middle of a line goes in before the rest of the line,
     * which stays, and the keyboard reads the whole line back.
     */
    @Test
    public void aWordComposedInsideALineKeepsItsEnd() throws Exception {
        NoteEditView2 view = editor(openNew().get());
        InputConnection ic = keyboard(view);
        ic.commitText("helloworld", 1);
        ic.setSelection(5, 5);
        // Each composing call replaces the one before, so "n" then "ni" leave only "ni" at offset
        // 5, and finishing gives "hello" + "ni" + "world".
        ic.setComposingText("n", 1);
        ic.setComposingText("ni", 1);
        ic.finishComposingText();
        ShadowLooper.idleMainLooper();
        assertEquals("helloniworld", text(view.getNote(), 0));
        assertEquals("helloniworld", ic.getExtractedText(new ExtractedTextRequest(), 0).text.toString());
    }
}
