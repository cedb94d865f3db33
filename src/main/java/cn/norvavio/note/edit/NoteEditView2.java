/*
 * Extends the note editor with its own input handling: loading a note builds a fresh
 * EditInputController with a CommandKeyListener and a KeyEventCallback, registers for input method
 * changes, then subscribes an observer to the note. Key events and the input connection requested
 * by the input method are routed through those two objects. Both are refused while input is
 * locked, in preview mode (for connections) or without focus (for keys). The observer answers note
 * events by pushing the note's selection into the controller's editable, laying out items again,
 * refreshing the UI controller and scrolling to the selection end. reapplyScroll tears the
 * controller and key callback down before the base class runs.
 */
package cn.norvavio.note.edit;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Observer;
import cn.norvavio.note.edit.input.CommandKeyListener;
import cn.norvavio.note.edit.input.EditInputController;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.input.KeyEventCallback;
import cn.norvavio.note.edit.input.NoteEditable;
import cn.norvavio.note.edit.ui.tool.BottomPanelController;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;

public class NoteEditView2 extends NoteEditView {

    public NoteEditView2(Context context) {
        super(context);
    }

    public NoteEditView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both fields are null until loadNote builds them and again after reapplyScroll clears them.
     */
    private EditInputController inputManager;
    private KeyEventCallback keyUtil;

    // Recreates the input controller and key handling; restarts input if the view had it before
    private void clearPendingLayout() {
        boolean hasFocus = isFocused();

        if (inputManager != null) {
            inputManager = null;

            // When an existing controller is being replaced, input is restarted on the new one
            // below even if this view is not focused.
            hasFocus = true;
        }

        if (keyUtil != null) {
            keyUtil.detach();

            keyUtil = null;
        }

        inputManager = new EditInputController(this);

        // The key callback is created after the listener is set and wraps this controller;
        // dispatchKeyEvent routes key events through it.
        inputManager.setKeyListener(new CommandKeyListener(getCommandCenter()));

        keyUtil = new KeyEventCallback(this, inputManager);

        InputMethodHelper.registerInputMethodReceiver(this);

        if (hasFocus) {
            inputManager.restartInput2();
        }
    }

    @Override
    protected void loadNote(NoteCore note) {
        super.loadNote(note);

        clearPendingLayout();

        // The observer is added only after the controller exists, because its handlers read the
        // controller's editable.
        note.addObserver(noteListener);
    }

    protected void bindToolBar(BottomToolBar bottom, TitleBar toolbar, BottomPanelController expand) {
        if (views != null) {
            views.setToolBar(bottom);
            views.setTitleView(toolbar);
            views.setToolPanel(expand);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false without calling super means a locked or unfocused view does not consume
        // the key here.
        if (inputLocked) {
            return false;
        }

        if (!isFocused()) {
            return false;
        }

        KeyEventCallback keyUtil = getKeyUtil();

        if (keyUtil != null) {
            if (event.dispatch(keyUtil, getKeyDispatcherState(), this)) {
                return true;
            }
        }

        return false;
    }

    public final EditInputController getInputManager() {
        return inputManager;
    }

    public final KeyEventCallback getKeyUtil() {
        return keyUtil;
    }

    @Override
    public void reapplyScroll() {
        // While input is locked nothing is torn down and the base class is not called either.
        if (inputLocked) {
            return;
        }

        if (inputManager != null) {
            // After this block both fields are null, so the getters return null until loadNote
            // runs again.
            inputManager.release();

            inputManager = null;
        }

        if (keyUtil != null) {
            keyUtil.detach();

            keyUtil = null;
        }

        InputMethodHelper.unbindInputMethodChange(this);

        super.reapplyScroll();
    }

    @Override
    protected void onEditReady() {
        if (getInputManager() != null) {
            getInputManager().switchInputMethod();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        if (isPreviewMode()) {
            return null;
        }

        // The input method gets no connection in preview mode, while input is locked, or before a
        // controller exists.
        return inputLocked ? null :
                getInputManager() == null ? null : getInputManager().createInputConnection(editorInfo);
    }

    Observer noteListener = new Observer() {
        private void reloadContent(boolean scroll) {
            // Always passes true so the UI refresh is left to reloadContent, after the items have
            // been laid out below.
            restoreSelection(true);

            layouts.layoutItems(relayoutIfKeyboardShown());

            updateClipBottom();

            getUIController().refresh();

            if (scroll) {
                handleInput(getNote().getSelection().getSelectionEnd());
            }

            invalidate();
        }

        private void restoreSelection(boolean scroll) {
            // The anchor goes at the note's selection end and the cursor at its cursor position,
            // each mapped from a note position to an editable offset; sendSelectionUpdate then
            // reports the new range.
            Selection.setSelection(getInputManager().getEditable(),
                    NoteEditable.positionToOffset(getNote(), getNote().getSelection().getSelectionEnd()),
                    NoteEditable.positionToOffset(getNote(), getNote().getSelection().getCursor()));

            getInputManager().sendSelectionUpdate();

            if (!scroll) {
                getUIController().refresh();
            }

            if (views != null) {
                views.resetBottomBar();

                views.resetToolPanel();
            }
        }

        @Override
        public void onEvent(int ev) {
            // Event 1 only restores the selection and matches none of the branches below. Events 2
            // and 4 reload and scroll to the selection end, 3 reloads without scrolling, 5 is
            // ignored, 6 hides handles and scrolls to the top, 7 only scrolls to the selection
            // end, and other values do nothing.
            if (1 == ev) {
                restoreSelection(false);
            }

            if (2 == ev) {
                reloadContent(true);
            } else if (4 == ev) {
                reloadContent(true);

                if (views != null) {
                    views.resetBottomBar();
                }
            } else if (5 == ev) {
                // nothing to do for this event
            } else if (3 == ev) {
                reloadContent(false);
            } else if (6 == ev) {
                getUIController().hideAllHandles();

                scrollTo(0, 0);

                invalidate();
            } else if (7 == ev) {
                handleInput(getNote().getSelection().getSelectionEnd());
            }
        }
    };
}
