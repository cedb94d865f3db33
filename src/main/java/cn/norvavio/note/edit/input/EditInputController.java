/*
 * Connects a NoteEditView to the Android input method framework. It owns a NoteEditable wrapping
 * the note and the InputConnection built over it, and it fixes the input type from the current
 * KeyListener. It reports selection and composing ranges to the InputMethodManager. Until
 * createInputConnection or ensureExtractedState has run, getExtractedText returns null and
 * sendSelectionUpdate does nothing, because both check the extracted-state holder. release drops
 * the editable and the view, after which the view-dependent calls return early.
 */
package cn.norvavio.note.edit.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.edit.NoteEditView;

/**
 * Note 输入控制器。
 * 管理：
 * 1、输入法
 * 2、OnKey事件处理
 */
public class EditInputController {
    // / --------------------------------------------------------------------
    // / INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE --- INTERFACE
    // / --------------------------------------------------------------------

    public EditInputController(NoteEditView editor) {
        InputMethodType type = InputMethodType.InputMethodType_unknown;
        this.editor = editor;
        // Every Selection query and every text extraction below reads this wrapper, not the view.
        this.editable = new NoteEditable(editor.getNote());
    }   

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (extractedState == null)
            return null;
        // The three -1 arguments ask fillExtractedText for the whole text.
        if (fillExtractedText(request, -1, -1, -1, extractedState.extractedText)) {
        return extractedState.extractedText;
      } else {
          return null;
      }
    }

    public InputConnection createInputConnection(EditorInfo outAttsExtractedText) {
        if (isEnabled()) {
            ensureExtractedState();
            ensureImeDefaults();
            
            outAttsExtractedText.inputType = getInputType();
            
            outAttsExtractedText.imeOptions = imeDefaults.defaultOptions;
            
            // Masks out everything but the class and the multi-line flag. Only a multi-line text
            // type passes, and then Enter is marked to insert rather than run an editor action.
            // With CommandKeyListener the type is TEXT | MULTI_LINE | CAP_SENTENCES, which passes.
            if ((outAttsExtractedText.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE))
                    == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {                
                outAttsExtractedText.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
            
            // A fresh connection per call replaces the stored one, so finishComposing acts on the
            // newest.
            inputConnection = new EditableInputConnection(this);
            
            // Keeps the input method from swapping the editor for its own extract or fullscreen
            // editing view.
            outAttsExtractedText.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttsExtractedText.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

            // The initial selection and caps mode come from the selection spans on the editable.
            outAttsExtractedText.initialSelStart = Selection.getSelectionStart(editable);
            outAttsExtractedText.initialSelEnd = Selection.getSelectionEnd(editable);
            outAttsExtractedText.initialCapsMode = inputConnection.getCursorCapsMode(getInputType());

            return inputConnection;
        }
        return null;
    }

    void ensureImeDefaults() {
        if (this.imeDefaults == null)
            this.imeDefaults = new ImeDefaults();
    }

    /**
     * Maps the standard context-menu ids to command strings; any other id is ignored.
     */
    public void performContextAction(int id) {
        if (editor == null) {
            return;
        }
        switch (id) {
            case android.R.id.selectAll:
                editor.getCommandCenter().dispatchCommand("ID_SELECT_ALL");
                break;

            case android.R.id.cut:
                editor.getCommandCenter().dispatchCommand("ID_CUT");
                break;

            case android.R.id.copy:
                editor.getCommandCenter().dispatchCommand("ID_COPY");
                break;

            case android.R.id.paste:
                editor.getCommandCenter().dispatchCommand("ID_PASTE");
                break;
        }
    }

    public void setKeyListener(KeyListener input) {
        keyListener = input;

        // Focus follows the listener before the type is recomputed, so a null listener also makes
        // the view unfocusable.
        updateFocusable();

        if (keyListener != null) {
            try {
                inputType = input.getInputType();
            } catch (IncompatibleClassChangeError e) {
                // A listener whose getInputType cannot be linked falls back to plain text.
                inputType = InputType.TYPE_CLASS_TEXT;
            }
            if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                // Any text-class type gets the multi-line flag, which the check in
                // createInputConnection then matches.
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
        } else {
            inputType = InputType.TYPE_NULL;
        }

        // Restarting input makes the input method fetch a new connection with the new type.
        InputMethodManager imm = getInputMethodManager();
        if (imm != null)
            imm.restartInput(editor);
    }

    public void dispatchKeyEvent(KeyEvent event) {
        if (editor != null) {
            editor.dispatchKeyEvent(event);
        }
    }

    void ensureExtractedState() {
        if (extractedState == null)
            extractedState = new ExtractedState();
    }

    public void release() {
        if (editable != null) {
            ((NoteEditable) editable).release();
            editable = null;
        }

        editor = null;
        imeDefaults = null;
        extractedState = null;
        keyListener = null;
    }

    public void requestSelectionUpdate() {
        sendSelectionUpdate();
    }

    public void finishComposing() {
        if (inputConnection != null)
            inputConnection.finishComposingText();
    }

    public Editable getEditable() {
        return editable;
    }

    public InputMethodManager getInputMethodManager() {
        // With no view left, the application object serves as the context.
        Context ctx = (editor == null) ? AppBase.getInstance() : editor.getContext();
        return InputMethodHelper.getInputMethodManager(ctx);
    }

    public int getInputType() {
        return inputType;
    }

    public KeyListener getKeyListener() {
        return keyListener;
    }

    public View getView() {
        return editor;
    }

    public boolean isEnabled() {
        return true;
    }

    public void restartInput2() {
        if (editor != null) {
            InputMethodManager imm = getInputMethodManager();
            imm.restartInput(editor);
        }
    }

    public void sendSelectionUpdate() {
        if (editor == null)
            return;
        // 仅在没有进行中的批量编辑时通知输入法
        if (extractedState == null || extractedState.composingDepth > 0)
            return;

        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            final int composingSpanStart;
            final int composingSpanEnd;
            final Editable content = editable;
            // Both selection bounds come from the editable's Selection spans; the composing range
            // is read through EditableInputConnection.
            final int selStart = Selection.getSelectionStart(content);
            final int selEnd = Selection.getSelectionEnd(content);

            if (content instanceof Spannable) {
                composingSpanStart = EditableInputConnection.getComposingSpanStart(content);
                composingSpanEnd = EditableInputConnection.getComposingSpanEnd(content);

            } else {
                composingSpanStart = -1;
                composingSpanEnd = -1;
            }
            imm.updateSelection(editor, selStart, selEnd, composingSpanStart, composingSpanEnd);
        }
    }

    public void switchInputMethod() {
        if (editor != null) {
            InputMethodType.detect(editor);
        }
    }

    /**
     * Holds the reused ExtractedText and a composing depth; while the depth is above zero,
     * sendSelectionUpdate stays silent.
     */
    public static class ExtractedState {

        final ExtractedText extractedText = new ExtractedText();
        int composingDepth;
    }

    /**
     * 输入法的默认设置。
     */
    public static class ImeDefaults {

        /**
         * Copied into imeOptions before the extra flags are ORed in.
         */
        int defaultOptions = EditorInfo.IME_ACTION_NONE;
    }

    // / ----------------------------------------------------------------
    // / FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS --- FIELDS
    // / ----------------------------------------------------------------

    Editable editable;
    /**
     * TYPE_NULL until setKeyListener runs.
     */
    int inputType = InputType.TYPE_NULL;
    KeyListener keyListener;
    InputConnection inputConnection;
    EditInputController.ImeDefaults imeDefaults;
    EditInputController.ExtractedState extractedState;
    NoteEditView editor;

    // / -----------------------------------------------------------------------
    // / IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION --- IMPLEMENTATION
    // / -----------------------------------------------------------------------

    private boolean fillExtractedText(ExtractedTextRequest request, int partialStartOffset, int partialEndOffset,
            int delta, final ExtractedText extractedText) {
        // A negative start means the whole text: start 0 and end N, so a 10-char text gives the
        // substring from 0 to 10. Otherwise the end is moved by delta and then clamped: start 2,
        // end 5 and delta 3 give the substring from 2 to 8, cut back to N if the text is shorter.
        if (editable != null) {
            if (partialStartOffset != -2) {
                // N is the text length, used as the exclusive substring end so the whole text is
                // covered; empty text gives N = 0.
                final int N = editable.length();
                if (partialStartOffset < 0) {
                    extractedText.partialStartOffset = -1;
                    extractedText.partialEndOffset = -1;
                    partialStartOffset = 0;
                    partialEndOffset = N;
                } else {
                    partialEndOffset += delta;
                }
                extractedText.partialStartOffset = partialStartOffset;
                extractedText.partialEndOffset = partialEndOffset - delta;
                if (partialStartOffset > N) {
                    partialStartOffset = N;
                } else if (partialStartOffset < 0) {
                    partialStartOffset = 0;
                }
                if (partialEndOffset > N) {
                    partialEndOffset = N;
                } else if (partialEndOffset < 0) {
                    partialEndOffset = 0;
                }
            }

            extractedText.text = TextUtils.substring(editable, partialStartOffset, partialEndOffset);
        } else {
            extractedText.partialStartOffset = 0;
            extractedText.partialEndOffset = 0;
            extractedText.text = "";
        }
        // Flags are reset on each fill, since the same ExtractedText object is reused.
        extractedText.flags = 0;
        // Any non-zero meta state from the editable for this bit sets FLAG_SELECTING.
        int state = MetaKeyKeyListener.getMetaState(editable, 65536);
        if (state != 0)
            extractedText.flags |= ExtractedText.FLAG_SELECTING;

        // Offsets are relative to the start of the whole text.
        extractedText.startOffset = 0;

        extractedText.selectionStart = Selection.getSelectionStart(editable);
        extractedText.selectionEnd = Selection.getSelectionEnd(editable);

        // Always true, so getExtractedText returns the filled object whenever extractedState
        // exists.
        return true;
    }

    private void updateFocusable() {
        if (editor == null)
            return;

        // The view accepts focus, clicks and long clicks only while a key listener is set.
        final boolean focusable = (keyListener != null);
        editor.setFocusable(focusable);
        editor.setClickable(focusable);
        editor.setLongClickable(focusable);
    }
}
