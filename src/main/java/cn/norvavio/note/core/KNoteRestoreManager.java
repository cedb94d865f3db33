/*
 * Keeps a stack of paragraph snapshots of a NoteCore so that edits can be undone. Each edit is
 * wrapped in beginTransaction and commitTransaction. beginTransaction first lets checkRestorable
 * relabel the operation type from the current selection. It then uses canMerge to decide whether
 * to take a new snapshot, which commitTransaction pushes before trimming the stack. undo rebuilds
 * the paragraph list from the top snapshot, reusing current paragraphs where it can, and pops only
 * if the editor's listener agrees. pendingUndo counts undos until the next recordable transaction
 * or a history reset reports them to the RestoreCallback.
 */
package cn.norvavio.note.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class KNoteRestoreManager {

    /**
     * Editor whose paragraphs and selection are snapshotted before an edit and replaced on undo.
     */
    private NoteCore editor;
    /**
     * The most recent state to return to is on top; the oldest, at index 0, is evicted first.
     */
    private Stack<NoteSnapshot> undoStack;
    /**
     * Snapshot being built between begin and commit; left null when the edit will not be recorded.
     */
    private NoteSnapshot currentTransaction = null;
    /**
     * Decided in beginTransaction; commitTransaction pushes the snapshot only when this is true.
     */
    private boolean shouldPush = false;
    /**
     * Guards against nested begins and against a commit without a begin.
     */
    private boolean inTransaction = false;
    /**
     * Set by a CURSOR transaction so that the next edit's canMerge returns true and gets its own
     * snapshot.
     */
    private boolean cursorOnly = false;
    private RestoreCallback listener;
    /**
     * Undos done since the last flushPending, reported through the listener.
     */
    private int pendingUndo = 0;

    public KNoteRestoreManager(NoteCore editor) {
        this.editor = editor;
        this.undoStack = new Stack<NoteSnapshot>();
        pendingUndo = 0;
    }

    /**
     * Runs after every commit: a pushed snapshot equal to the one below it is dropped, then the
     * stack is cut down to its limit.
     */
    private void trimUndoStack() {
        // 如果栈中拥有两个快照一样那么把最上面的快照remove
        if (undoStack.size() < 2)
            return;
        NoteSnapshot lastTwice = undoStack.get(undoStack.size() - 1);
        if (lastTwice.equals(undoStack.get(undoStack.size() - 2))) {
            undoStack.pop();
        }

        // With 21 snapshots, one pass removes index 0, the oldest, and asks the editor to remove
        // the image (type 1) or audio (type 2) resource of each of its paragraphs.
        final int MAX_SNAPSHOTS = 20;
        while (undoStack.size() > MAX_SNAPSHOTS) {
            NoteSnapshot snapshot = undoStack.remove(0);
            for (KParagraph paragraph : snapshot.getParagraphs()) {
                final int type = paragraph.getContent().getType();
                if (type == 1) {
                    editor.removeImage(paragraph.getContent().getPicture().getPath());
                } else if (type == 2) {
                    editor.removeAudio(paragraph.getContent().getBlock().getPath());
                }
            }
        }
    }

    /**
     * 清空历史记录于磁盘上的资源
     */
    private void undoAll() {
        // Unlike trimUndoStack, this empties the whole stack and removes the resources of every
        // snapshot.
        while (!undoStack.isEmpty()) {
            NoteSnapshot snapshot = undoStack.pop();
            for (KParagraph paragraph : snapshot.getParagraphs()) {
                if (paragraph.getContent().getType() == 1) {
                    editor.removeImage(paragraph.getContent().getPicture().getPath());
                } else if (paragraph.getContent().getType() == 2) {
                    editor.removeAudio(paragraph.getContent().getBlock().getPath());
                }
            }
        }
    }

    /**
     * Needs a non-empty stack and a current transaction. Despite the name, true means "record a
     * new snapshot" and false means the edit folds into the snapshot on top, so one undo reverts
     * both.
     */
    private boolean canMerge() {
        long currentTickTime = System.currentTimeMillis();// 获取当前的时间
        if (cursorOnly) {// 光标不关注
            return true;
        }
        // Plain typing within 10 s of a style change folds into that style snapshot.
        if (currentTransaction.getRestoreType() == KRestoreType.MODIFY
                && undoStack.peek().getRestoreType() == KRestoreType.MODIFY_STYLE
                && currentTickTime - undoStack.peek().getSnapshotTime() < 10000) {
            return false;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.DELETE_STYLE
                && undoStack.peek().getRestoreType() == KRestoreType.BACKSPACE
                && currentTickTime - undoStack.peek().getSnapshotTime() < 5000) {
            // A DELETE_STYLE within 5 s of a backspace is folded into that backspace's snapshot,
            // and the snapshot is relabelled so the next check sees DELETE_STYLE on top.
            undoStack.peek().setRestoreType(KRestoreType.DELETE_STYLE);
            return false;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.CUT) { // 剪切不进行合并
            return true;
        }

        if (currentTransaction.getRestoreType() == KRestoreType.PASTE) { // 粘帖不进行合并
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.CHECK_BOX) { // 选择框不进行合并
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.MODIFY_STYLE) { // 段落指令不进行合并
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.PIC) {
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.AUDIO) {
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.DELETE_RANGE) { // 不合并不同的事务记录
            return true;
        }
        if (currentTransaction.getRestoreType() == KRestoreType.DELETE_STYLE) { // 不合并不同的事务记录
            return true;
        }
        // Any change of operation type starts a new snapshot; the checks below only see matching
        // types.
        if (currentTransaction.getRestoreType() != undoStack.peek().getRestoreType()) {
            return true;
        }
        System.out.println("Time gap :" + (currentTickTime - undoStack.peek().getSnapshotTime()));
        // The gap is measured from the top snapshot's time, not from the last edit. Typing with a
        // snapshot at t=0 folds edits at 3 s and 9 s, but an edit at 12 s gets a new snapshot.
        if (currentTransaction.getRestoreType() == KRestoreType.MODIFY
                && undoStack.peek().getRestoreType() == KRestoreType.MODIFY
                && currentTickTime - undoStack.peek().getSnapshotTime() >= 10000) {
            return true;
        }

        // Same rule for deleting, with a 5 s window: backspaces at 1 s and 4 s fold in, one at 6 s
        // does not.
        if (currentTransaction.getRestoreType() == KRestoreType.BACKSPACE
                && undoStack.peek().getRestoreType() == KRestoreType.BACKSPACE
                && currentTickTime - undoStack.peek().getSnapshotTime() >= 5000) {// 忽略不同的事务如果时间相差5秒
                                                                                  // 删除 时间差小于5秒的认为是
                                                                                  // 一个事务
            return true;
        }
        // Same-type MODIFY or BACKSPACE inside its time window joins the top snapshot.
        return false;
    }

    private void flushPending() {
        // The count is reported only when it is non-zero and a listener is set, but it is reset in
        // every case.
        if (pendingUndo != 0 && listener != null) {
            listener.onFlush(pendingUndo);
        }
        pendingUndo = 0;
    }

    /**
     * 暂不支持嵌套的事务
     * 
     * @param type 标记当前操作的类型
     */
    public void beginTransaction(KRestoreType type) {
        // The previous transaction must be committed first.
        if (inTransaction) {
            throw new RuntimeException("there are maybe nesting transactions");
        }
        inTransaction = true;
        shouldPush = false;
        currentTransaction = new NoteSnapshot();
        // The selection is taken before the edit runs, so undo can put the caret back where it
        // was.
        currentTransaction.setSelection(editor.getSelection());
        currentTransaction.setRestoreType(type);
        // checkRestorable may rewrite the type. It returns false for cursor moves and for a
        // backspace at the very start of the document, and then nothing is recorded.
        if (checkRestorable()) {
            flushPending();
            // The first snapshot on an empty stack is always recorded.
            if (undoStack.isEmpty()) {
                shouldPush = true;
                cursorOnly = false;
                // The first snapshot uses copyParagraphs, while later ones use snapshotParagraphs.
                currentTransaction.copyParagraphs(editor.getParagraphs());
                return;
            }
            shouldPush = canMerge();
            if (shouldPush) {
                cursorOnly = false;
                currentTransaction.snapshotParagraphs(editor.getParagraphs());
                return;
            }
        }
        // Not recording: commitTransaction will then push nothing.
        currentTransaction = null;
    }

    /**
     * 设置 监听器 在 flush 的时候通知这个listener
     */
    public void setListener(RestoreCallback callback) {
        listener = callback;
    }

    /**
     * 音频的路径变化时需要更新obj的path
     */
    public void updateResource(String oldPath, String newPath, int newSampleRate, long newPlayed, long newLength) {
        // Only the first matching paragraph of each snapshot is updated, because the break leaves
        // only the inner loop.
        for (NoteSnapshot snapshot : undoStack) {
            for (KParagraph paragraph : snapshot.getParagraphs()) {
                ParagraphContent content = paragraph.content;
                if ((content.getType() == 2)
                        && oldPath.equals(content.getBlock().getPath())) {
                    AudioTag newResource = new AudioTag(newPath, newSampleRate, newPlayed, newLength);
                    paragraph.content.setBlock(newResource);
                    break;
                }
            }
        }
    }

    /**
     * 检测当前事务是否可以恢复 在这里做些处理
     */
    public boolean checkRestorable() {
        // Called from beginTransaction with a non-null current transaction, which it may relabel.
        if (currentTransaction.getRestoreType() == KNoteRestoreManager.KRestoreType.CURSOR) {
            cursorOnly = true;
            return false;
        }
        if (currentTransaction.getRestoreType() == KNoteRestoreManager.KRestoreType.BACKSPACE) {
            // Type ids 3, 4 and 5 get special handling here; 5 is BulletMark's id.
            int paragraphStyle = editor.getParagraphs()
                    .get(editor.getSelection().getSelectionEnd().paraIndex)
                    .getProperty().getTypeId();
            // A collapsed caret at offset 0 of the first paragraph, when that paragraph is not of
            // type 3, 4 or 5, has nothing to delete, so no snapshot is taken.
            if (editor.getSelection().isEmpty() && editor.getSelection().getSelectionEnd().getParaIndex() == 0
                    && editor.getSelection().getSelectionEnd().getSpanIndex() == 0
                    && paragraphStyle != 3
                    && paragraphStyle != 4
                    && paragraphStyle != 5) { // 这里如果是文档的头
                                              // 不支持回退
                return false;
            } else if (editor.getSelection().isEmpty() && editor.getSelection().getSelectionEnd().getSpanIndex() == 0
                    && (paragraphStyle == 3
                            || paragraphStyle == 4
                    || paragraphStyle == 5) ) {
                // 如果当前为无序有序记号需要进行反缩进处理
               currentTransaction.setRestoreType(KRestoreType.DELETE_STYLE);
            }
        }
        // A backspace is narrowed further. Over a selected range it becomes DELETE_RANGE. With a
        // caret in a picture (type 1) or audio (type 2) paragraph it becomes PIC or AUDIO.
        // canMerge gives each of these its own snapshot.
        if (currentTransaction.getRestoreType() == KRestoreType.BACKSPACE) { // 把删除且区分出图片的类型
            if (!editor.getSelection().isEmpty()) {
                currentTransaction.setRestoreType(KRestoreType.DELETE_RANGE);
            }
            if (editor.getSelection().isEmpty() && !editor.getSelection().selectsNothing()
                    && editor.getParagraphs().get(editor.getSelection().getSelectionEnd().paraIndex).getContent()
                            .getType() == 1) {
                currentTransaction.setRestoreType(KRestoreType.PIC);
            }
            if (editor.getSelection().isEmpty() && !editor.getSelection().selectsNothing()
                    && editor.getParagraphs().get(editor.getSelection().getSelectionEnd().paraIndex).getContent()
                            .getType() == 2) {
                currentTransaction.setRestoreType(KRestoreType.AUDIO);
            }
        }
        // Pressing enter in a type 3, 4 or 5 paragraph is recorded as MODIFY_STYLE, which always
        // gets a separate snapshot.
        if (currentTransaction.getRestoreType() == KRestoreType.INSERT_PARAGRAPH) {
            int paragraphStyle = editor.getParagraphs()
                    .get(editor.getSelection().getSelectionEnd().paraIndex)
                    .getProperty().getTypeId();
            if (paragraphStyle == 5
                    || paragraphStyle == 4
                    || paragraphStyle == 3) {
                currentTransaction.setRestoreType(KRestoreType.MODIFY_STYLE);
            }
        }
        // Every other case can be recorded.
        return true;
    }

    /*
     * check every paragraphs in the undo stack, if the content == path ,return false;
     */
    public boolean isAudioUnused(String path) {
        // True when no paragraph in any snapshot refers to this audio path; an empty stack gives
        // true.
        for (NoteSnapshot snapshot : undoStack) {
            for (KParagraph paragraph : snapshot.getParagraphs()) {
                ParagraphContent content = paragraph.content;
                if ((content.getType() == 2)
                        && path.equals(content.getBlock().getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    // 把历史记录里的所有记录删除重来
    public void resetHistory() {
        // Clears all snapshots and their resources first, then reports and resets the pending undo
        // count.
        undoAll();
        flushPending();
    }

    /*
     * check every paragraphs in the undo stack, if the content == path ,return false;
     */
    public boolean isPicUnused(String path) {
        // Same test as isAudioUnused, for picture paragraphs (type 1).
        for (NoteSnapshot snapshot : undoStack) {
            for (KParagraph paragraph : snapshot.getParagraphs()) {
                ParagraphContent content = paragraph.content;
                if ((content.getType() == 1)
                        && path.equals(content.getPicture().getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 提交当前的事务, 是否push取决于当前的事务类型
     */
    public void commitTransaction() {
        // Throws if beginTransaction was not called.
        if (!inTransaction) {
            throw new RuntimeException("use beginTransaction at first");
        }
        if (shouldPush && currentTransaction != null) {
            undoStack.push(currentTransaction);
        }
        currentTransaction = null;
        // Trimming happens after the push, so a duplicate of the snapshot below is dropped at
        // once.
        trimUndoStack();
        inTransaction = false;
    }

    public boolean hasHistory() {
        // An open transaction also counts as history.
        return !undoStack.isEmpty() || currentTransaction != null;
    }

    /**
     * 恢复到栈顶的快照
     */
    public void undo() {
        if (!hasHistory()) {
            return;
        }
        // Counted before the listener check, so an undo the listener refuses is still counted.
        pendingUndo++;
        editor.setActive(true);
        // 1. 遍历历史记录中的集合中的paragraphs 2.遍历当前页面 paragraphs
        // 取出比较当前页面的和历史记录中的相同的引用
        NoteSnapshot shouldRestoreParagraphs = undoStack.peek();
        List<KParagraph> shouldRestoreList = new ArrayList<KParagraph>();
        List<KParagraph> currentParagraphs = editor.getParagraphs();
        // For each snapshot paragraph, a current paragraph is reused when its source is that same
        // object and it is not dirty, or when its source's block equals the snapshot paragraph's
        // block. Reused paragraphs keep their identity in the list.
        for (int i = 0; i < shouldRestoreParagraphs.paragraphCount(); i++) {
            KParagraph fondParagraph = null;
            for (int j = 0; j < currentParagraphs.size(); j++) {
                KParagraph currentParagraph = currentParagraphs.get(j); // 取出要比较的段落
                KParagraph shouldP = shouldRestoreParagraphs.getParagraph(i); // 取出要比较的段落
                KParagraph shouldCurrentP = currentParagraph.getSource();
                if (shouldCurrentP == shouldP && !currentParagraph.isDirty()) { // 如果在历史纪录的集合中
                                                                                // 可能要撤销则加入
                    fondParagraph = currentParagraph;
                    break;
                } else if (shouldCurrentP != null && shouldCurrentP.getContent().getBlock() != null
                        && shouldCurrentP.getContent().getBlock().equals(shouldP.getContent().getBlock())) {
                    fondParagraph = currentParagraph;
                    break;
                }
            }
            if (fondParagraph == null) { // 说明在当前页面中找不到历史记录的段落的容器段落
                                         // 那么就必须复制容器段落到当前页面
                KParagraph newParagraph = shouldRestoreParagraphs.getParagraph(i).cloneAsChild();

                newParagraph.setLayoutCache(null);
                shouldRestoreList.add(newParagraph);
            } else {
                shouldRestoreList.add(fondParagraph); // 把对应可以被撤销的段落加入到撤销的集合
                                                      // 最后直接赋值给当前的段落集合组
            }
        }

        // The listener can veto; in that case the stack and the paragraphs are left untouched.
        if (!editor.getListener().canRestoreNodes(editor.getParagraphs(), shouldRestoreList)) {
            return;
        }
        // The snapshot is popped only once the restore has been approved.
        undoStack.pop();
        // 清除应该被销毁的段落集合
        editor.getParagraphs().clear();
        // 把待恢复的段落列表添加进当前的段落集合
        editor.getParagraphs().addAll(shouldRestoreList);

        // Numbering is refreshed from the first paragraph; an empty list is skipped.
        if (shouldRestoreList.size() > 0) {
            shouldRestoreList.get(0).updateNumbering();
        }
        // Puts back the selection stored in the snapshot.
        editor.getSelection().applyStyle(shouldRestoreParagraphs.startIndex,
                shouldRestoreParagraphs.startOffset,
                shouldRestoreParagraphs.endIndex,
                shouldRestoreParagraphs.endOffset);
        editor.fireEvent(2);
    }

    /**
     * Kinds of operations. canMerge uses them to decide how edits group into snapshots, and
     * checkRestorable may replace one with another.
     */
    public enum KRestoreType {
        BACKSPACE,
        MODIFY,
        PASTE,
        CUT,
        PIC,
        AUDIO,
        CURSOR,
        MODIFY_STYLE,
        CHECK_BOX,
        INSERT_PARAGRAPH, DELETE_RANGE, DELETE_STYLE
    }

    /**
     * Told how many undos have built up since the last flush.
     */
    public interface RestoreCallback {
        /**
         * @param pendingUndo 累计的撤销次数
         */
        public void onFlush(int pendingUndo);
    }
}
