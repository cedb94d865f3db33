/*
 * Mirrors a NoteCore as text for the input method and sends the input method's edits back to the
 * note. The note stays the source: replace maps offsets to paragraph positions, edits the note,
 * and then sync rewrites only the changed middle of this text. The syncing flag marks writes made
 * by sync so they are not sent back; after release, every edit changes only the text.
 */
package cn.norvavio.note.edit.input;

import android.text.SpannableStringBuilder;

import java.util.List;

import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.core.Observer;
import cn.norvavio.note.core.ParagraphContent;

/**
 * 输入法看到的笔记文本：段落以 \n 连接，图片和音频段落各占一个字符。
 * 输入法的替换、删除写回 NoteCore（在一个撤销事务中），笔记变化后文本随之同步。
 */
public class NoteEditable extends SpannableStringBuilder {
    /**
     * Stands in for each non-text paragraph, one character each.
     */
    private static final char OBJECT_CHAR = '\uFFFC';

    private NoteCore note;
    /**
     * True only while sync writes through super.replace.
     */
    private boolean syncing = false;
    /**
     * A deferred span, held as {what, start, end, flags}.
     */
    private Object[] pendingSpan;

    private final Observer noteObserver = new Observer() {
        @Override
        public void onEvent(int event) {
            sync();
        }
    };

    public NoteEditable(NoteCore note) {
        this.note = note;
        sync();
        if (note != null) {
            note.addObserver(noteObserver);
        }
    }

    public void release() {
        if (note != null) {
            note.removeObserver(noteObserver);
        }
        note = null;
    }

    /**
     * 笔记中的位置换算为文本偏移。
     */
    public static int positionToOffset(NoteCore note, NoteEditor.TextPosition position) {
        List<KParagraph> paragraphs = note.getParagraphs();
        int offset = 0;
        // Each earlier paragraph adds its length plus one for the \n: with lengths 3 and 5,
        // position (1, 2) gives 3 + 1 + 2 = 6.
        int paraIndex = Math.min(position.getParaIndex(), paragraphs.size());
        for (int i = 0; i < paraIndex; i++) {
            offset += paragraphs.get(i).getLength() + 1;
        }
        return offset + position.getSpanIndex();
    }

    /**
     * 文本偏移换算为笔记中的位置：{段落序号, 段内偏移}。
     */
    static int[] offsetToPosition(NoteCore note, int offset) {
        List<KParagraph> paragraphs = note.getParagraphs();
        int count = paragraphs.size();
        for (int i = 0; i < count; i++) {
            int length = paragraphs.get(i).getLength();
            // An offset equal to length stays in this paragraph, and the last paragraph takes any
            // overflow, clamped to 0..length. With lengths 3 and 5: offset 3 gives {0, 3}, offset
            // 4 gives {1, 0}, and offset 20 gives {1, 5}.
            if (offset <= length || i == count - 1) {
                return new int[]{i, Math.max(0, Math.min(offset, length))};
            }
            offset -= length + 1;
        }
        // Reached only when the note has no paragraphs.
        return new int[]{0, 0};
    }

    private static String noteText(NoteCore note) {
        StringBuilder sb = new StringBuilder();
        List<KParagraph> paragraphs = note.getParagraphs();
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            ParagraphContent content = paragraphs.get(i).getContent();
            if (content.getType() == ParagraphContent.TEXT) {
                sb.append(content.getTextParagraph().getText());
            } else {
                sb.append(OBJECT_CHAR);
            }
        }
        return sb.toString();
    }

    /**
     * 只替换与笔记不同的中间部分，其余文字上的 span（选区、组合文字）保持不动。
     */
    private void sync() {
        if (note == null) {
            return;
        }
        String newText = noteText(note);
        String oldText = toString();
        int prefix = 0;
        int max = Math.min(oldText.length(), newText.length());
        while (prefix < max && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is capped at max - prefix so it never overlaps the prefix. With old "abc" and
        // new "abXc": prefix 2, suffix 1, and the old range [2, 2) becomes "X".
        while (suffix < max - prefix
                && oldText.charAt(oldText.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix)) {
            suffix++;
        }
        // The texts are equal, so nothing is replaced and the spans stay put.
        if (prefix == oldText.length() && prefix == newText.length()) {
            return;
        }
        syncing = true;
        try {
            super.replace(prefix, oldText.length() - suffix, newText, prefix, newText.length() - suffix);
        } finally {
            syncing = false;
        }
    }

    /**
     * The connection marks the composing range before it inserts the text; a span that reaches past
     * the current text is kept here and set once the text has arrived.
     */
    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        // The span is clamped to the current end now and kept for applyPendingSpan; spans set
        // during sync are never deferred.
        if (end > length() && !syncing) {
            pendingSpan = new Object[]{what, start, end, flags};
            super.setSpan(what, Math.min(start, length()), length(), flags);
            return;
        }
        super.setSpan(what, start, end, flags);
    }

    private void applyPendingSpan() {
        Object[] span = pendingSpan;
        // Cleared first, so a deferred span is tried only once and is dropped if the text is still
        // shorter than its end.
        pendingSpan = null;
        if (span != null && (Integer) span[2] <= length()) {
            super.setSpan(span[0], (Integer) span[1], (Integer) span[2], (Integer) span[3]);
        }
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (syncing || note == null) {
            return super.replace(start, end, tb, tbstart, tbend);
        }
        int[] from = offsetToPosition(note, start);
        int[] to = offsetToPosition(note, end);
        CharSequence text = tb.subSequence(tbstart, tbend);
        KNoteRestoreManager restoreManager = note.getRestoreManager();
        // An empty replacement is a delete (BACKSPACE) and anything else is a MODIFY; one
        // transaction lets the whole edit undo as a unit.
        restoreManager.beginTransaction(text.length() == 0
                ? KNoteRestoreManager.KRestoreType.BACKSPACE : KNoteRestoreManager.KRestoreType.MODIFY);
        if (text.length() == 0) {
            note.getSelection().removeStyle(from[0], from[1], to[0], to[1]);
        } else {
            note.getSelection().insertSpan(from[0], from[1], to[0], to[1], text);
        }
        restoreManager.commitTransaction();
        // The text is rebuilt from the note rather than from tb, so it shows what the note
        // actually did; if the observer already synced, this call finds no difference.
        sync();
        applyPendingSpan();
        return this;
    }

    /**
     * 设置选区（文本偏移），写回笔记。
     */
    public void setSelectionRange(int start, int end) {
        if (note == null) {
            return;
        }
        int[] from = offsetToPosition(note, start);
        int[] to = offsetToPosition(note, end);
        note.getSelection().applyStyle(from[0], from[1], to[0], to[1]);
    }
}
