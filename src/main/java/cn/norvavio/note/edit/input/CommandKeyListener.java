/*
 * Key listener that turns mapped keys into editor commands. The constructor maps Enter to
 * "ID_INSERT_PARAGRAPH". onKeyDown swallows any mapped key, so the base TextKeyListener never
 * inserts it. onKeyUp sends the command string to the EditCommandHandler and then lets the base
 * class finish the key. Unmapped keys pass straight to TextKeyListener.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;

import cn.norvavio.note.edit.action.EditCommandHandler;

/** 命令快捷键监听器。 */
public class CommandKeyListener extends TextKeyListener {
    // / --------------------------------------------------------------------
    // / INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE
    // / --------------------------------------------------------------------

    public CommandKeyListener(EditCommandHandler commandCenter) {
        // No automatic capitalization and no auto-text correction in the base listener.
        super(Capitalize.NONE, false);
        this.commandCenter = commandCenter;

        // init keymap.
        keyCommands.put(KeyEvent.KEYCODE_ENTER, "ID_INSERT_PARAGRAPH");
    }

    @Override
    public int getInputType() {
        // Adds the text class, multi-line and sentence-capitalization flags to the base type;
        // EditInputController reads this value when the listener is set and gives it to the input
        // method.
        return super.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    @Override
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
        // A mapped key returns true here without calling the base class, so for Enter no newline
        // reaches the Editable; Back, Escape and every other unmapped key are handled by
        // TextKeyListener.
        boolean progress = isCommandKey(event);
        if (!progress) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                return super.onKeyDown(view, content, keyCode, event);
            }
        }
        if (progress) {
            return true;
        }
        return super.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
        // Runs on every key up, so the command fires once per release of a mapped key, whether or
        // not its down event reached this listener.
        dispatchCommand(event);
        return super.onKeyUp(view, content, keyCode, event);
    }

    // / -----------------------------------------------------------------------
    // / IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION
    // / -----------------------------------------------------------------------

    private boolean isCommandKey(KeyEvent event) {
        int key = event.getKeyCode();
        return keyCommands.get(key) != null;
    }

    private void dispatchCommand(KeyEvent event) {
        int key = event.getKeyCode();
        String command = keyCommands.get(key);
        if (command != null)
            commandCenter.dispatchCommand(command);
    }

    // / ----------------------------------------------------------------
    // / FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS
    // / ----------------------------------------------------------------

    EditCommandHandler commandCenter;
    /**
     * Maps key codes to command strings; a key with no entry is not a command key.
     */
    private HashMap<Integer, String> keyCommands = new HashMap<Integer, String>();
}
