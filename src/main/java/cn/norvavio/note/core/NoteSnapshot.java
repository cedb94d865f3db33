/*
 * Captures a note's paragraphs and selection so they can be restored later. Unchanged paragraphs
 * contribute their cached copy, and equals compares copies by identity, so two snapshots with no
 * edit between them compare equal.
 */
package cn.norvavio.note.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记快照类
 * 该类用于记录笔记的段落、选择范围等信息，以便在需要时进行恢复。
 */
public class NoteSnapshot {

    public int startIndex;
    public int startOffset;
    public int endIndex;
    public int endOffset;
    private final List<KParagraph> paragraphs = new ArrayList<>();
    private KNoteRestoreManager.KRestoreType restoreType;
    private long snapshotTime;

    public int paragraphCount() {
        return this.paragraphs.size();
    }

    public KParagraph getParagraph(int paragraphIndex) {
        return this.paragraphs.get(paragraphIndex);
    }

    public void setRestoreType(KNoteRestoreManager.KRestoreType restoreType) {
        this.restoreType = restoreType;
    }

    /**
     * The start fields come from the selection end and the end fields from the cursor, each as a
     * paragraph index and a span index.
     */
    public void setSelection(NoteEditor editor) {
        this.startIndex = editor.getSelectionEnd().paraIndex;
        this.startOffset = editor.getSelectionEnd().spanIndex;
        this.endIndex = editor.getCursor().paraIndex;
        this.endOffset = editor.getCursor().spanIndex;
    }

    /**
     * 快照给定的段落列表。
     * 如果段落存在快照源且未被修改，则复用该快照源，否则克隆段落。
     */
    public void snapshotParagraphs(List<KParagraph> paragraphList) {
        System.out.println("start snapshot");
        snapshotTime = System.currentTimeMillis();
        // Paragraphs are appended to the existing list, which is not cleared here. Cloning also
        // makes the copy the paragraph's new source, so the next snapshot can reuse it.
        for (int i = 0; i < paragraphList.size(); i++) {
            KParagraph paragraph = paragraphList.get(i);
            KParagraph targetParagraph;

            // 如果段落存在快照源且未被修改，则使用其快照源
            if (paragraph.getSource() != null && !paragraph.isDirty()) {
                targetParagraph = paragraph.getSource();
            } else {
                // 否则克隆以捕获最新状态
                targetParagraph = (KParagraph) paragraph.clone();
            }

            paragraphs.add(targetParagraph);
        }
    }

    public List<KParagraph> getParagraphs() {
        return this.paragraphs;
    }

    /**
     * Always clones and ignores cached sources, though each clone still becomes its paragraph's
     * new source.
     */
    public void copyParagraphs(List<KParagraph> paragraphList) {
        System.out.println("start snapshot ");
        snapshotTime = System.currentTimeMillis();
        for (KParagraph paragraph : paragraphList) {
            KParagraph cloneParagraph = (KParagraph) paragraph.clone();
            this.paragraphs.add(cloneParagraph);
        }
    }

    public KNoteRestoreManager.KRestoreType getRestoreType() {
        return restoreType;
    }

    public long getSnapshotTime() {
        return snapshotTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, so a subclass never compares equal.
        if (obj == null || obj.getClass() != NoteSnapshot.class) {
            return false;
        }
        NoteSnapshot that = (NoteSnapshot) obj;
        if (that.paragraphCount() != paragraphCount()) {
            return false;
        }
        for (int i = 0; i < paragraphCount(); i++) {
            KParagraph thisParagraph = getParagraph(i);
            KParagraph thatParagraph = that.getParagraph(i);
            // Compares identity, not content, so a fresh clone with the same text makes the
            // snapshots differ.
            if (thatParagraph != thisParagraph) {
                return false;
            }
        }
        return true;
    }
}
