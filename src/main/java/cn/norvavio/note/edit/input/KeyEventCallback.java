/*
 * Key callback for the note view that tries handlers in a fixed order on key down. Volume and
 * headset keys go back to the system, arrow keys go to CursorKeyHandler, delete keys may become a
 * command, and anything left goes to the controller's KeyListener. On key up the KeyListener goes
 * first. After detach the editor is null, and onKeyDown and onKeyUp return false.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import cn.norvavio.note.edit.NoteEditView;

public class KeyEventCallback implements KeyEvent.Callback {
    // / --------------------------------------------------------------------
    // / INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE
    // / --------------------------------------------------------------------

    public KeyEventCallback(NoteEditView editor, EditInputController controller) {
        this.editor = editor;
        this.inputController = controller;
    }

    public void detach() {
        editor = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (editor == null || inputController == null)
            return false;

        // Returning false leaves these keys to the system and the input method.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // for ime, key code process
                return false;
        }

        boolean progress = false;

        boolean shiftPress = isShiftPressed(inputController.getEditable());
        progress |= CursorKeyHandler.getInstance().handleKey(editor, event, keyCode, shiftPress);
        // The editable's meta state is advanced after the arrow step, for every key that gets this
        // far.
        MetaKeyKeyListener.adjustMetaAfterKeypress(inputController.getEditable());

        // Each later step runs only if nothing before it handled the key.
        if (!progress)
            progress |= handleDeleteKey(editor, inputController.getEditable(), keyCode, event);

        if (!progress) {
            KeyListener listener = inputController.getKeyListener();
            if (listener == null)
                return progress;
            progress |= listener.onKeyDown(editor, inputController.getEditable(), keyCode, event);
        }

        return progress;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // no process
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // no process
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (editor == null || inputController == null)
            return false;
        KeyListener keyListener = inputController.getKeyListener();
        // A listener that consumes the key up, such as CommandKeyListener dispatching a command,
        // ends handling here.
        if (keyListener != null && inputController.getKeyListener().onKeyUp(editor, inputController.getEditable(), keyCode, event))
            return true;
        switch (keyCode) {
            // A centre-pad release not consumed above hides the soft keyboard.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                InputMethodHelper.hideSoftInputFor(editor);
                break;
        }
        return false;
    }

    public boolean handleDeleteKey(View view, Editable content, int keyCode, KeyEvent event) {
        boolean handled = false;

        if (editor != null && inputController != null) {
            // Delete and forward delete become "ID_DELETE" only when the selection's isEmpty() is
            // true; otherwise false is returned and the key goes on to the KeyListener.
            boolean selectedAll = editor.getNote().getSelection().isEmpty();
            if (!selectedAll)
                return handled;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    this.editor.getCommandCenter().dispatchCommand("ID_DELETE");
                    return true;
            }
        }

        return false;
    }

    // / -----------------------------------------------------------------------
    // / IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION
    // / -----------------------------------------------------------------------

    private boolean isShiftPressed(Spannable content) {
        // META_SHIFT_ON has the value 1, so this is true when the editable's meta state reports
        // shift active.
        if (MetaKeyKeyListener.getMetaState(content, KeyEvent.META_SHIFT_ON) == 1) {
            return true;
        }
        return false;
    }

    // / ----------------------------------------------------------------
    // / FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS
    // / ----------------------------------------------------------------

    private NoteEditView editor;

    private EditInputController inputController;
}
