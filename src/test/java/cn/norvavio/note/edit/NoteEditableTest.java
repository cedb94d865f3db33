/*
 * Drives NoteEditable, the Editable the keyboard writes into, directly on a NoteCore with no
 * activity involved. Each test creates a fresh note file in a temporary folder. The first test
 * checks that inserting a newline splits a paragraph and deleting it joins them again, and that
 * flat offsets and paragraph positions map onto each other. The second checks that a composing
 * span set before its text exists ends up covering that text.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Selection;
import android.text.Spanned;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.input.NoteEditable;

/**
 * The keyboard edits the note through NoteEditable: inserts and deletes land in the note's
 * paragraphs, and changes made to the note show up in the text the keyboard sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteEditableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typingSplitsParagraphsAndDeletingJoinsThem() throws Exception {
        NoteCore note = NoteCore.create(new File(tmp.newFolder("n"), "note").getPath());
        NoteEditable editable = new NoteEditable(note);

        // Inserting into the empty note at 0: the newline splits the text into paragraphs "Title"
        // and "body text". toString joins them back with the newline.
        editable.replace(0, 0, "Title\nbody text");
        assertEquals(2, note.getParagraphs().size());
        assertEquals("body text", note.getParagraphs().get(1).getText());
        assertEquals("Title\nbody text", editable.toString());

        // Offset 5 is the newline right after "Title". Removing the range 5 to 6 merges the two
        // paragraphs into one.
        editable.delete(5, 6);
        assertEquals(1, note.getParagraphs().size());
        assertEquals("Titlebody text", note.getParagraphs().get(0).getText());

        // In a single paragraph, a span index of 5 maps to flat offset 5, because no line break
        // comes before it.
        note.getSelection().setSelection(0, 5);
        assertEquals(5, NoteEditable.positionToOffset(note, note.getSelection().getCursor()));
        // Setting the range from the keyboard side changes the note's selection. After the call,
        // the note holds 0 under getSelectionEnd and 5 as the cursor.
        editable.setSelectionRange(0, 5);
        assertEquals(0, note.getSelection().getSelectionEnd().getSpanIndex());
        assertEquals(5, note.getSelection().getCursor().getSpanIndex());
        // "Titlebody text" is 14 characters, with no separator left.
        assertEquals(14, editable.length());
    }

    @Test
    public void composingRangeMarkedBeforeTheTextArrivesCoversIt() throws Exception {
        NoteCore note = NoteCore.create(new File(tmp.newFolder("n"), "note").getPath());
        NoteEditable editable = new NoteEditable(note);
        // Puts the cursor at 0 before any text exists, as an input method would find it.
        Selection.setSelection(editable, 0);

        Object composing = new Object();
        // The span's range 0 to 3 runs past the current empty text. The test relies on
        // NoteEditable accepting it and keeping it once "abc" fills that range.
        editable.setSpan(composing, 0, 3, Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.replace(0, 0, "abc");

        assertEquals("abc", note.getParagraphs().get(0).getText());
        assertEquals(0, editable.getSpanStart(composing));
        assertEquals(3, editable.getSpanEnd(composing));
    }
}
