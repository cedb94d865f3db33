/*
 * Moves the caret and grows selections in the note editor for the four arrow keys. handleKey
 * routes an arrow code to moveUp, moveDown, moveLeft or moveRight. Each of these wraps its change
 * in a CURSOR restore transaction and passes one of the selection's ends to
 * NoteEditView.handleInput. Up and down ask the view's hit locator for the caret on the adjacent
 * line, then either collapse the selection there or extend it; left and right hand the shift state
 * to the NoteEditor itself. The UI controller's selection-reversed flag is shared across calls and
 * decides which end of the selection is read.
 */
package cn.norvavio.note.edit.input;

import android.view.KeyEvent;

import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout2.CaretPosition;

public class CursorKeyHandler {
    // / --------------------------------------------------------------------
    // / INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE
    // / --------------------------------------------------------------------

    public static CursorKeyHandler getInstance() {
        // Created on first call and reused afterwards; it keeps no per-view state, because every
        // move takes the view as an argument.
        if (instance == null) {
            instance = new CursorKeyHandler();
        }
        return instance;
    }

    private static void extendSelection(NoteEditView noteView, NoteEditor noteEditor, int forwardParaIndex,
            int forwardOffset, int backwardParaIndex, int backwardOffset) {
        int startParaIndex, startOffset, endParaIndex, endOffset;
        // Orders the two positions so that start comes first. Example: forward (2, 5) and backward
        // (2, 3) share paragraph 2 with 5 > 3, so the reversed flag is toggled and the range
        // becomes (2, 3) to (2, 5); forward (1, 8) with backward (2, 0) keeps both its order and
        // the flag.
        if (forwardParaIndex > backwardParaIndex
                || (forwardParaIndex == backwardParaIndex && forwardOffset > backwardOffset)) {
            // 延伸而引起的反向选择，先设置预览为反向，再扩大选择。
            noteView.getUIController().setSelectionReversed(!noteView.getUIController().isSelectionReversed());
            startParaIndex = backwardParaIndex;
            startOffset = backwardOffset;
            endParaIndex = forwardParaIndex;
            endOffset = forwardOffset;
        } else {
            startParaIndex = forwardParaIndex;
            startOffset = forwardOffset;
            endParaIndex = backwardParaIndex;
            endOffset = backwardOffset;
        }
        // NoteEditor.setStyleFlag receives the ordered range with false as its last argument.
        noteEditor.setStyleFlag(startParaIndex, startOffset, endParaIndex, endOffset, false);
    }

    private static void extendSelectionBackward(CaretPosition pos, NoteEditView noteView) {
        if (pos == null || noteView == null)
            return;

        NoteEditor noteEditor = noteView.getNote().getSelection();
        // Clearing the flag first means the toggle in extendSelection leaves it true exactly when
        // pos lands before the anchor at the selection end.
        noteView.getUIController().setSelectionReversed(false);

        NoteEditor.TextPosition selEnd = noteEditor.getSelectionEnd();
        extendSelection(noteView, noteEditor, selEnd.getParaIndex(), selEnd.getSpanIndex(), pos.blockIndex, pos.offset);
        noteView.handleInput(noteEditor.getCursor());
    }

    private static void extendSelectionForward(CaretPosition pos, NoteEditView noteView) {
        if (pos == null || noteView == null)
            return;

        NoteEditor noteEditor = noteView.getNote().getSelection();
        // Set true first, so the toggle in extendSelection clears it exactly when pos ends up
        // after the cursor, which stays the anchor.
        noteView.getUIController().setSelectionReversed(true);
        extendSelection(noteView, noteEditor, pos.blockIndex, pos.offset, noteEditor.getCursor().getParaIndex(),
                noteEditor.getCursor().getSpanIndex());
        noteView.handleInput(noteEditor.getSelectionEnd());
    }

    private static CursorKeyHandler instance = null;

    // / -----------------------------------------------------------------------
    // / IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION
    // / -----------------------------------------------------------------------

    private boolean dispatchArrowKey(NoteEditView noteView, KeyEvent event, int keyCode, boolean shiftPressed) {
        // Non-arrow key codes match no case and leave this false, so KeyEventCallback goes on to
        // its delete and key-listener steps.
        boolean handled = false;

        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled |= moveUp(noteView, shiftPressed);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled |= moveDown(noteView, shiftPressed);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled |= moveLeft(noteView, shiftPressed);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled |= moveRight(noteView, shiftPressed);
                    break;
            }
        } catch (Throwable e) {
            // 移动光标失败时按未处理返回
            return false;
        }

        return handled;
    }

    public boolean handleKey(NoteEditView noteView, KeyEvent event, int keyCode, boolean shiftPressed) {
        if (dispatchArrowKey(noteView, event, keyCode, shiftPressed))
            return true;

        return false;
    }

    public static boolean moveDown(NoteEditView noteView, boolean shiftPressed) {
        // The begin here and the commit before returning group the caret change into one CURSOR
        // restore step.
        noteView.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CURSOR);
        NoteEditor noteEditor = noteView.getNote().getSelection();
        // With shift, the next line is found from the selection end when reversed, else from the
        // cursor.
        if (shiftPressed) {
            // “Shift”选择。
            if (noteView.getUIController().isSelectionReversed()) {
                NoteEditor.TextPosition selEnd = noteEditor.getSelectionEnd();
                CaretPosition pos = noteView.getHitLocate().caretOnNextLine(selEnd.getParaIndex(), selEnd.getSpanIndex());
                extendSelectionForward(pos, noteView);
            } else {
                NoteEditor.TextPosition cursor = noteEditor.getCursor();
                CaretPosition caretPos = noteView.getHitLocate().caretOnNextLine(cursor.getParaIndex(), cursor.getSpanIndex());
                extendSelectionBackward(caretPos, noteView);
            }
        } else {
            // Without shift the caret moves down from the cursor; a null result from
            // caretOnNextLine makes placeCursor return without moving anything.
            NoteEditor.TextPosition selEnd = noteEditor.getCursor();
            CaretPosition caretPos = noteView.getHitLocate().caretOnNextLine(selEnd.getParaIndex(), selEnd.getSpanIndex());
            placeCursor(caretPos, noteView);
        }
        noteView.getNote().getRestoreManager().commitTransaction();
        return true;
    }

    public static boolean moveLeft(NoteEditView noteView, boolean shiftPressed) {
        NoteEditor noteEditor;
        noteView.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CURSOR);
        noteEditor = noteView.getNote().getSelection();
        // An empty selection starts a leftward move as reversed, so the selection end is what goes
        // to the view below.
        if (noteEditor.isEmpty())
            noteView.getUIController().setSelectionReversed(true);
        // The NoteEditor applies the step itself, given whether shift is down and whether the
        // selection is reversed.
        noteEditor.setWrapping(shiftPressed, noteView.getUIController().isSelectionReversed());
        
        NoteEditor.TextPosition selEnd = null;
        // The view gets the selection end when reversed, else the cursor.
        if (noteView.getUIController().isSelectionReversed()) {
            selEnd = noteEditor.getSelectionEnd();
        } else {
            selEnd = noteEditor.getCursor();
        }
        noteView.handleInput(selEnd);
        noteView.getNote().getRestoreManager().commitTransaction();
        return true;
    }

    public static boolean moveRight(NoteEditView noteView, boolean shiftPressed) {
        NoteEditor noteEditor;
        noteView.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CURSOR);
        noteEditor = noteView.getNote().getSelection();
        // Mirror of moveLeft: an empty selection starts unreversed, so the cursor is what goes to
        // the view.
        if (noteEditor.isEmpty())
            noteView.getUIController().setSelectionReversed(false);
        noteEditor.setEditable(shiftPressed, noteView.getUIController().isSelectionReversed());
        NoteEditor.TextPosition selEnd = null;
        if (noteView.getUIController().isSelectionReversed()) {
            selEnd = noteEditor.getSelectionEnd();
        } else {
            selEnd = noteEditor.getCursor();
        }
        noteView.handleInput(selEnd);
        noteView.getNote().getRestoreManager().commitTransaction();
        return true;
    }

    public static boolean moveUp(NoteEditView noteView, boolean shiftPressed) {
        noteView.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.CURSOR);
        NoteEditor noteEditor = noteView.getNote().getSelection();
        if (shiftPressed) {
            if (noteView.getUIController().isSelectionReversed()) {
                NoteEditor.TextPosition selEnd = noteEditor.getSelectionEnd();
                CaretPosition pos = noteView.getHitLocate().caretOnPreviousLine(selEnd.getParaIndex(), selEnd.getSpanIndex());
                extendSelectionForward(pos, noteView);
            } else {
                NoteEditor.TextPosition cursor = noteEditor.getCursor();
                CaretPosition caretPos = noteView.getHitLocate().caretOnPreviousLine(cursor.getParaIndex(), cursor.getSpanIndex());
                extendSelectionBackward(caretPos, noteView);
            }
        } else {
            // Without shift the previous line is found from the selection end.
            NoteEditor.TextPosition selEnd = noteEditor.getSelectionEnd();
            CaretPosition caretPos = noteView.getHitLocate().caretOnPreviousLine(selEnd.getParaIndex(), selEnd.getSpanIndex());
            placeCursor(caretPos, noteView);
        }
        noteView.getNote().getRestoreManager().commitTransaction();
        return true;
    }

    private static void placeCursor(CaretPosition pos, NoteEditView noteView) {
        if (pos == null || noteView == null)
            return;

        NoteEditor noteEditor = noteView.getNote().getSelection();
        // Collapses the selection to the single position pos, then gives the new selection end to
        // the view.
        noteEditor.setSelection(pos.blockIndex, pos.offset);
        noteView.handleInput(noteEditor.getSelectionEnd());
    }
}
