/*
 * Bridges an input method to the note editor's Editable, which an EditInputController holds.
 * Commits, composing updates, deletions and selection moves are applied straight to that text, and
 * queries read from it. The composition is tracked by placing the shared COMPOSING marker span
 * over its range, which replaceText and the static span helpers read and move. Editing calls wrap
 * their work in beginBatchEdit and endBatchEdit, which count nesting in the controller's extracted
 * state so a selection update is requested only when the outermost batch ends. After dispose there
 * is no controller, and calls that need the text skip their edits.
 */
package cn.norvavio.note.edit.input;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import cn.norvavio.note.base.LogUtil2;

public class EditableInputConnection implements InputConnection {

    private static final boolean DEBUG = false;
    /**
     * One marker object shared by every connection, so each Spannable holds at most one
     * composition range. setComposingSpan and setComposingRegion attach it with SPAN_COMPOSING and
     * exclusive ends, so text inserted at its edges does not extend it.
     */
    static final Object COMPOSING = new NoCopyMarkerSpan();
    private static final String TAG = null;
    /**
     * Source of the editable text, the extracted state and the key listener. dispose sets it to
     * null, after which getEditable returns null.
     */
    EditInputController mInputManager;

    public EditableInputConnection(EditInputController mInputManager) {
        this.mInputManager = mInputManager;
    }

    /**
     * Gets the position at the end of the active composition of the given text.
     *
     * @param text the text which contains a composition.
     * @return the position at the end of the composition, or -1 if the text
     * does not contain a composition.
     */
    public static int getComposingSpanEnd(Spannable text) {
        return text.getSpanEnd(COMPOSING);
    }

    /**
     * Gets the position at the beginning of the active composition of the given text.
     *
     * @param text the text which contains a composition.
     * @return the position at the beginning of the composition, or -1 if the
     * text does not contain a composition.
     */
    public static int getComposingSpanStart(Spannable text) {
        return text.getSpanStart(COMPOSING);
    }

    /**
     * Removes the active composition and every span flagged as composing from the given text.
     *
     * @param text the text which contains a composition.
     */
    public static final void removeComposingSpans(Spannable text) {
        text.removeSpan(COMPOSING);

        // Every other span whose flags include SPAN_COMPOSING is then removed across the whole
        // text, walking the array backwards. The characters themselves are left unchanged.
        Object[] sps = text.getSpans(0, text.length(), Object.class);
        if (sps != null) {
            for (int i = sps.length - 1; i >= 0; i--) {
                Object o = sps[i];
                if ((text.getSpanFlags(o) & Spannable.SPAN_COMPOSING) != 0) {
                    ((Spannable) text).removeSpan(o);
                }
            }
        }
    }

    /**
     * The target range is the composition if one exists, otherwise the selection with negative
     * ends clamped to 0; either way its ends are put in ascending order. The composing marker is
     * cleared before the edit, then the composing or commit helper writes the text into [a, b).
     */
    private void replaceText(CharSequence text, int newCursorPosition, boolean composing) {
        final Editable content = getEditable();

        int a = getComposingSpanStart(content);
        int b = getComposingSpanEnd(content);
        if (b < a) {
            int tmp = a;
            a = b;
            b = tmp;
        }
        if (a != -1 && b != -1) {
            removeComposingSpans(content);
        } else {
            a = Selection.getSelectionStart(content);
            b = Selection.getSelectionEnd(content);
            if (a < 0) {
                a = 0;
            }
            if (b < 0) {
                b = 0;
            }
            if (b < a) {
                int tmp = a;
                a = b;
                b = tmp;
            }
        }

        if (composing) {
            replaceText_composing(a, b, text);
        } else {
            replaceText_commit(a, b, text);
        }

        // The cursor is moved only for a collapsed range and a newCursorPosition of 0 or less, to
        // a + newCursorPosition clamped to [0, length - 1]. For example, a = b = 3 and
        // newCursorPosition = -1 put the cursor at 2. Positive values leave the selection where
        // the replace put it.
        if (newCursorPosition <= 0 && a == b) {
            int selection = newCursorPosition + a;
            if (selection >= content.length()) {
                selection = content.length() - 1;
            }
            if (selection < 0) {
                selection = 0;
            }

            // The controller's Editable must be a NoteEditable; any other type throws
            // ClassCastException here.
            NoteEditable contentEditable = (NoteEditable) content;
            contentEditable.setSelectionRange(selection, selection);
        }

    }

    /**
     * Commit path: a plain replace. No composing marker remains afterwards, because replaceText
     * removed it first.
     */
    private void replaceText_commit(int a, int b, CharSequence text) {
        final Editable content = getEditable();

        content.replace(a, b, text);
    }

    /**
     * Edits only the difference when the new text extends or shortens the old composition, then
     * marks [a, a + text.length()) as composing. For example, old "ab" with new "abc" inserts only
     * "c" at b. Old "abc" with new "ab" deletes the last character. Identical text only moves the
     * cursor to b. Any other change replaces the whole range.
     */
    private void replaceText_composing(int a, int b, CharSequence text) {
        final Editable content = getEditable();

        // Worked positions: old "ab" at [4, 6) with new "abc" inserts "c" at 6 and leaves the
        // marker on [4, 7). Old "abc" at [4, 7) with new "ab" deletes [6, 7) and leaves it on [4,
        // 6). Only a prefix match is tried, so a change in the middle goes to the full replace at
        // the end.
        int length1 = b - a;
        int length2 = text.length();
        if (length2 > length1) {
            CharSequence content1 = content.subSequence(a, b);
            CharSequence content2 = text.subSequence(0, length1);
            if (CharSequenceUtils.contentEquals(content1, content2)) {
                int paddings = length2 - length1;
                // length2 - paddings equals length1, so only the new tail beyond the old
                // composition is kept.
                text = text.subSequence(length2 - paddings, length2);
                content.replace(b, b, text);
                setComposingSpan(content, a, a + length2);
                return;
            }
        } else if (length2 < length1) {
            CharSequence content1 = content.subSequence(a, b);
            CharSequence content2 = content1.subSequence(0, length2);
            if (CharSequenceUtils.contentEquals(content2, text)) {
                int paddings = length1 - length2;
                content.delete(b - paddings, b);
                setComposingSpan(content, a, a + length2);
                return;
            }
        } else if (length1 == length2) {
            CharSequence content1 = content.subSequence(a, b);
            if (CharSequenceUtils.contentEquals(content1, text)) {
                final NoteEditable editable = (NoteEditable) content;
                // The text is unchanged, so only the cursor moves to the composition end.
                editable.setSelectionRange(b, b);
                setComposingSpan(content, a, a + length2);
                return;
            }
        }
        // Fallback when neither text is a prefix of the other: the whole range is replaced and the
        // marker covers the new text.
        content.replace(a, b, text);
        setComposingSpan(content, a, a + length2);
    }

    /**
     * Moves the composition marker to [start, end) with SPAN_COMPOSING and exclusive ends. Unlike
     * removeComposingSpans, it leaves other SPAN_COMPOSING spans in place.
     */
    public static void setComposingSpan(Spannable text, int start, int end) {
        {
            // Only occurrences of the marker overlapping [start, end) are looked up and removed
            // before it is set again.
            final Object[] spans = text.getSpans(start, end, Object.class);
            if (spans != null) {
                int length = spans.length;
                for (int i = length - 1; i >= 0; i--) {
                    Object span = spans[i];
                    if (span == COMPOSING) {
                        text.removeSpan(span);
                    }
                }
            }
        }

        int flag;

        flag = Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        text.setSpan(COMPOSING, start, end, flag);
    }

    /**
     * Counts nesting in the controller's ExtractedState. It returns false without counting when
     * disposed, when no extracted state exists, or when composingDepth is negative. Each true
     * return must be matched by endBatchEdit, or the depth never returns to 0 and no selection
     * update is requested.
     */
    @Override
    public boolean beginBatchEdit() {
        final EditInputController im = mInputManager;
        if (im == null) {
            return false;
        }

        final EditInputController.ExtractedState extractState = im.extractedState;

        if (extractState != null) {
            int nesting = extractState.composingDepth;
            if (nesting >= 0) {
                extractState.composingDepth = nesting + 1;
                LogUtil2.error(TAG, "beginBatchEdit ---InputMethodState nesting = " + extractState.composingDepth);
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the given meta states through the controller's key listener. It returns true whenever
     * there is text, even when no listener exists.
     */
    @Override
    public boolean clearMetaKeyStates(int states) {
        Editable content = getEditable();
        if (content == null) {
            return false;
        }
        KeyListener kl = mInputManager.getKeyListener();
        if (kl != null) {
            try {
                kl.clearMetaKeyState(mInputManager.getView(), content, states);
            } catch (AbstractMethodError e) {
                // This is an old listener that doesn't implement the
                // new method.
            }
        }
        return true;
    }

    @Override
    public void closeConnection() {
    }

    /**
     * Completions, rich content and corrections are refused with false, and the text is not
     * touched.
     */
    @Override
    public boolean commitCompletion(CompletionInfo arg0) {
        return false;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return false;
    }

    /**
     * Replaces the composition, or the selection if there is none, with text and leaves no
     * composition. The batch makes the selection update fire once at the end.
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {

        final Editable content = getEditable();
        if (content == null) {
            return false;
        }

        beginBatchEdit();

        LogUtil2.error(TAG, "commitText  text = " + text + "  newCursorPosition = " + newCursorPosition);

        replaceText(text, newCursorPosition, false);
        endBatchEdit();

        return true;
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        final Editable content = getEditable();
        if (content == null) {
            return false;
        }

        beginBatchEdit();

        LogUtil2.error(TAG, "deleteSurroundingText  beforeLength = " + leftLength + "  afterLength = " + rightLength);

        // The deletion anchors are the selection widened to cover the composition. Example: cursor
        // 5..5, composition [3, 5), leftLength 2 and rightLength 1 give a = 3 and b = 5. Then [1,
        // 3) is deleted, b shifts to 3, and [3, 4) is deleted.
        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);
        if (a > b) {
            int tmp = a;
            a = b;
            b = tmp;
        }

        int ca = getComposingSpanStart(content);
        int cb = getComposingSpanEnd(content);
        if (cb < ca) {
            int tmp = ca;
            ca = cb;
            cb = tmp;
        }
        if (ca != -1 && cb != -1) {
            if (ca < a) a = ca;
            if (cb > b) b = cb;
        }

        int start;
        int end;

        if (leftLength > 0) {
            start = a - leftLength;
            if (start < 0) {
                start = 0;
            }
            end = a;
            content.delete(start, end);
            // The left deletion shifts all later text, so b moves back by the removed count before
            // the right-side range is computed.
            b = b - (end - start);
        }

        // The right side is clamped to the text end and the left side was clamped to 0, so counts
        // longer than the text delete only what exists.
        if (rightLength > 0) {
            start = b;
            end = b + rightLength;
            if (end > content.length()) {
                end = content.length();
            }
            content.delete(start, end);
        }

        endBatchEdit();
        return true;
    }

    /**
     * Deletion counted in code points is not supported and reports false.
     */
    @Override
    public boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength) {
        return false;
    }

    /**
     * Detaches from the controller. Later calls see a null Editable and skip their edits, and
     * batch calls return false.
     */
    public void dispose() {
        mInputManager = null;
    }

    /**
     * Decrements composingDepth only when it is above 0, so an unmatched call returns false and
     * the depth never goes negative. Reaching 0 asks the controller for a selection update.
     * Example: inside an input method's own batch at depth 1, commitText goes 1 to 2 to 1 with no
     * update, and the closing call takes it to 0 and triggers one.
     */
    @Override
    public boolean endBatchEdit() {
        if (mInputManager == null) {
            return false;
        }

        final EditInputController.ExtractedState extractState = mInputManager.extractedState;

        if (extractState != null) {
            int nesting = extractState.composingDepth;
            if (nesting > 0) {
                LogUtil2.error(TAG, "endBatchEdit ---InputMethodState nesting = " + extractState.composingDepth);
                int nest = --extractState.composingDepth;
                if (nest == 0) {
                    mInputManager.requestSelectionUpdate();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Ends composition by removing the marker and SPAN_COMPOSING spans while keeping the text; the
     * start and end are read only for logging. It returns true even when there is no text.
     */
    @Override
    public boolean finishComposingText() {
        final Editable content = getEditable();
        if (content != null) {
            beginBatchEdit();

            int activeStart = getComposingSpanStart(content);
            int activeEnd = getComposingSpanEnd(content);

            LogUtil2.error(TAG, "finishComposingText start = " + activeStart + "  end = " + activeEnd);

            removeComposingSpans(content);
            endBatchEdit();
        }
        return true;
    }

    /**
     * Caps mode is computed at the lower selection end through TextUtils.getCapsMode. It is 0 when
     * there is no text.
     */
    @Override
    public int getCursorCapsMode(int reqModes) {
        final Editable content = getEditable();
        if (content == null) {
            return 0;
        }

        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);

        int start;

        if (a > b) {
            start = b;
        } else {
            start = a;
        }

        return TextUtils.getCapsMode(content, start, reqModes);
    }

    /**
     * Single access point for the text. It returns null once disposed, which the editing methods
     * check first.
     */
    public Editable getEditable() {
        if (mInputManager == null) {
            return null;
        }
        return mInputManager.getEditable();
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (mInputManager == null) {
            return null;
        }

        LogUtil2.error(TAG, "getExtractedText flags = " + flags);

        return mInputManager.getExtractedText(request, flags);
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    /**
     * Returns the text between the ordered selection ends, or null for a collapsed selection or
     * when there is no text.
     */
    @Override
    public CharSequence getSelectedText(int flags) {
        final Editable content = getEditable();
        if (content == null) {
            return null;
        }

        LogUtil2.error(TAG, "getSelectedText flags = " + flags);

        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);

        int start, end;

        if (a > b) {
            end = a;
            start = b;
        } else {
            end = b;
            start = a;
        }

        if (start == end) return null;

        return TextUtils.substring(content, start, end);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        final Editable content = getEditable();
        if (content == null) {
            return null;
        }

        LogUtil2.error(TAG, "getTextAfterCursor  length = " + length + "  flags = " + flags);

        // Reads from the higher selection end and clamps the count to the text that remains.
        // Example: text length 10, cursor 7, length 5. Since 7 + 5 > 10, end becomes 10 - 7 = 3,
        // then 3 + 7 = 10, so [7, 10) is returned.
        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);

        int start, end;

        if (a > b) {
            end = a;
        } else {
            end = b;
        }

        if (end < 0) {
            end = 0;
        }

        start = end;

        int textLength = content.length();
        if ((end + length) > textLength) {
            end = textLength - end;
        } else {
            end = length;
        }

        end = end + start;
        return TextUtils.substring(content, start, end);
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        final Editable content = getEditable();
        if (content == null) {
            return null;
        }

        LogUtil2.error(TAG, "getTextBeforeCursor  length = " + length + "  flags = " + flags);

        // Reads backwards from the lower selection end; a cursor at 0 or a missing selection gives
        // the empty string. Example: cursor 4 and length 10. Since 10 > 4, start is 0 and [0, 4)
        // is returned.
        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);

        int start, end;

        if (a > b) {
            end = b;
        } else {
            end = a;
        }

        if (end <= 0) {
            return "";
        }

        start = end;

        if (length > start) {
            start = 0;
        } else {
            start = start - length;
        }

        return TextUtils.substring(content, start, end);
    }

    /**
     * Runs the controller's context action inside a batch, so any edits it makes end with a single
     * selection update.
     */
    @Override
    public boolean performContextMenuAction(int arg0) {
        LogUtil2.debug(TAG, "performContextMenuAction " + arg0);

        if (mInputManager == null) {
            return false;
        }

        beginBatchEdit();
        mInputManager.performContextAction(arg0);
        endBatchEdit();
        return true;
    }

    /**
     * Editor actions, private commands, fullscreen reports and cursor-update requests are all
     * declined with false.
     */
    @Override
    public boolean performEditorAction(int actionCode) {
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return false;
    }

    public boolean performYLPrivateCommand(String action, Bundle data) {
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return false;
    }

    /**
     * Hands the key event to the controller's dispatch and reports false whether or not a
     * controller exists.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        final EditInputController im = mInputManager;
        if (im != null) {
            im.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Marks existing text as the composition without changing it. The bounds are ordered and
     * clamped to [0, length]; for example, start 8 and end 2 on 5 characters mark [2, 5). It
     * returns true even when there is no text.
     */
    @Override
    public boolean setComposingRegion(int start, int end) {
        final Editable content = getEditable();
        if (content != null) {
            beginBatchEdit();

            LogUtil2.error(TAG, "setComposingRegion start = " + start + "  end = " + end);
            removeComposingSpans(content);

            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }

            int textLength = content.length();
            if (start < 0) {
                start = 0;
            }
            if (end < 0) {
                end = 0;
            }
            if (start > textLength) {
                start = textLength;
            }
            if (end > textLength) {
                end = textLength;
            }

            int flag = Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

            content.setSpan(COMPOSING, start, end, flag);
            endBatchEdit();
        }
        return true;
    }

    /**
     * Writes text as the new composition over the old composition or the selection, through
     * replaceText's diff path, inside a batch.
     */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        final Editable content = getEditable();
        if (content == null) {
            return false;
        }

        beginBatchEdit();

        LogUtil2.error(TAG, "setComposingText  text = " + text + "  newCursorPosition = " + newCursorPosition);

        replaceText(text, newCursorPosition, true);
        endBatchEdit();
        return true;
    }

    /**
     * Returns true without changes when the requested range already matches. Otherwise it applies
     * the range through NoteEditable.setSelectionRange and returns false.
     */
    @Override
    public boolean setSelection(int start, int end) {
        final Editable content = getEditable();
        if (content == null) {
            return false;
        }

        int a = Selection.getSelectionStart(content);
        int b = Selection.getSelectionEnd(content);
        if (b == end && a == start) {
            return true;
        }

        LogUtil2.error(TAG, "setSelection start = " + start + "  end = " + end);

        NoteEditable contentEditable = (NoteEditable) content;
        contentEditable.setSelectionRange(start, end);

        return false;
    }

}
