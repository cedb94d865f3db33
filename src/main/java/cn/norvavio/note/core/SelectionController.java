/*
 * Keeps the editor's selection as two ordered paragraph/span positions and runs editing commands
 * against the paragraph list of the NoteCore it wraps. Most commands clear the pending character
 * flags, mark the editor active, turn off automatic notification, change paragraphs and the
 * selection, then turn notification back on and fire one event code. Typed or pasted text is split
 * on newlines: each break splits the paragraph with cut(), and each line goes through
 * insertParaText, which applies any flags recorded while the selection was empty. Deletions first
 * offer the affected paragraphs to the editor's ChangeVerifier and stop if it refuses. Attached
 * files are copied beside the note directory through FileUtils and the editor's resolver before a
 * record paragraph is inserted.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.text.TextHolder;
import cn.norvavio.note.core.util.FileUtils;
import cn.norvavio.note.core.util.StringSplitter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selection state and command handler behind the NoteEditor interface. Positions are stored so
 * that startPos never comes after endPos, and callers read them through getSelectionEnd (start)
 * and getCursor (end).
 */
class SelectionController implements NoteEditor {
    /**
     * Owner of the paragraph list, listener, data source, resolver and event dispatch that every
     * command uses; set once in the constructor.
     */
    private final NoteCore editor;
    /**
     * Earlier end of the selection, returned by getSelectionEnd; setRange keeps it at or before
     * endPos.
     */
    private TextPosition startPos;
    /**
     * Later end of the selection, returned by getCursor; a caret is a selection where both
     * positions are equal.
     */
    private TextPosition endPos;
    /**
     * True from construction until setSelection or setStyleFlag first runs, and set to !state by
     * setReadOnly; isModified reports it. While true, setSelection fires its event even when the
     * caret does not move.
     */
    private boolean trackSelection;
    /**
     * Bit mask of character flags (1, 2, 4, 8) recorded while the selection is empty. It is
     * applied to the next text inserted by insertParaText and reset by clearPendingFlags, which
     * most commands call first.
     */
    private int pendingFlags = 0;

    /**
     * Two separate TextPosition objects are created because setRange writes into their fields in
     * place and never replaces them.
     */
    public SelectionController(NoteCore editor) {
        this.editor = editor;
        this.startPos = new TextPosition();
        this.endPos = new TextPosition();
        this.trackSelection = true;
    }

    // 光标是否在图片段落的开头
    private boolean isAtParagraphStart() {
        // Reads the selection through editor.getSelection() rather than this object's own fields.
        // The result is true only for a caret at span 0 of a paragraph whose content type is 1; a
        // range or any other position gives false.
        NoteEditor selection = editor.getSelection();
        if (selection.isEmpty()) {
            TextPosition cursor = selection.getSelectionEnd();
            List<KParagraph> paragraphs = editor.getParagraphs();

            int index = cursor.getParaIndex();
            KParagraph para = paragraphs.get(index);
            ParagraphContent content = para.content;

            if (content.getType() == 1
                && cursor.getSpanIndex() == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Writes into the existing object without any ordering check; callers go through setRange so
     * that start stays before end.
     */
    private void setStartPos(int para, int span) {
        this.startPos.paraIndex = para;
        this.startPos.spanIndex = span;
    }

    private void setEndPos(int para, int span) {
        this.endPos.paraIndex = para;
        this.endPos.spanIndex = span;
    }

    // 设置选区, 起止位置统一按从前往后排列
    private final void setRange(int startParaIndex, int startSpanIndex, int endParaIndex, int endSpanIndex) {
        if (startParaIndex < endParaIndex
            || (startParaIndex == endParaIndex && startSpanIndex <= endSpanIndex)) {
            setStartPos(startParaIndex, startSpanIndex);
            setEndPos(endParaIndex, endSpanIndex);
        } else {
            setStartPos(endParaIndex, endSpanIndex);
            setEndPos(startParaIndex, startSpanIndex);
        }
    }

    // 删除选区
    private boolean deleteSelectedText(boolean fireEvent) {
        // A caret counts as a successful delete that changes nothing.
        if (isEmpty()) {
            return true;
        }

        // With fireEvent, notification stays off across all the steps below, including the nested
        // backspace merge, so that only the single fireEvent(2) at the end is sent.
        if (fireEvent) {
            editor.setAutoNotify(false);
        }

        List<KParagraph> allParagraphs = editor.getParagraphs();
        // These locals hide the fields of the same names; start comes from getSelectionEnd and end
        // from getCursor.
        TextPosition startPos = this.getSelectionEnd();
        TextPosition endPos = this.getCursor();
        int startParaIndex = startPos.getParaIndex();
        int endParaIndex = endPos.getParaIndex();
        int startSpanIndex = startPos.getSpanIndex();
        int endSpanIndex = endPos.getSpanIndex();

        // 删除前确认
        ChangeVerifier listener = editor.getListener();
        // Every paragraph from start to end inclusive is offered to the listener, keyed by index.
        // On refusal, notification is turned back on and false is returned with the document
        // unchanged.
        if (listener != null) {
            Map<Integer, ParagraphContent> deletedParas = new HashMap<>();
            for (int i = startParaIndex; i <= endParaIndex; ++i) {
                deletedParas.put(i, allParagraphs.get(i).getContent());
            }
            if (!listener.canRestoreDeleted(deletedParas)) {
                if (fireEvent) {
                    editor.setAutoNotify(true);
                }
                return false;
            }
        }

        // Inside a single paragraph, only the span range between the two indices is handed to
        // resetStyle.
        if (startParaIndex == endParaIndex) {
            KParagraph para = allParagraphs.get(startParaIndex);
            para.resetStyle(startSpanIndex, endSpanIndex);
        } else {
            // Across paragraphs the first is cut from startSpan, the middle ones are removed, and
            // the last is cut up to endSpan. The caret is then put at the start of what remains of
            // the last paragraph, and a backspace joins it onto the first.
            KParagraph startPara = allParagraphs.get(startParaIndex);
            KParagraph endPara = allParagraphs.get(endParaIndex);
            // 仅删除末尾
            startPara.resetStyle(startSpanIndex);
            // 删除中间的
            for (int i = endParaIndex - 1; i > startParaIndex; --i) {
                allParagraphs.remove(i);
            }
            // 清尾段
            endPara.resetStyle(0, endSpanIndex);
            ParagraphProperty prop = endPara.getProperty();
            // The end paragraph's type is reset before the join, because deleteBackspace at span 0
            // checks this type first and, for a list type, only changes the type instead of
            // merging.
            prop.setType(0, true);

            // 最后一段的剩余文字合并到上一段
            setSelection(startParaIndex + 1, 0);
            // deleteBackspace needs an empty selection, which the setSelection call above
            // provides. It asks the listener again, this time for that single paragraph.
            this.deleteBackspace(false);
        }

        // 设置startPara的结尾为光标位置
        setSelection(startParaIndex, startSpanIndex);

        if (fireEvent) {
            editor.setAutoNotify(true);
            editor.fireEvent(2);
        }

        return true;
    }

    // 选中全文, 开头的容器段落除外
    private void selectWholeDocument(boolean docSelect, boolean fireEvent) {
        // The range is sent through applyStyle, which fires selection events, when fireEvent is
        // set; otherwise setRange changes it silently. Example: three paragraphs, the first a
        // container, the last a text paragraph "abc" give (1,0)-(2,3).
        List<KParagraph> allParagraphs = editor.getParagraphs();
        int count = allParagraphs.size();
        if (count <= 0) {
            return;
        }

        int startParaIndex = allParagraphs.get(0).isContainer() ? 1 : 0;
        // A document made only of a leading container paragraph leaves the selection as it was.
        if (count <= startParaIndex) {
            return;
        }

        int endParaIndex = count - 1;
        KParagraph endPara = allParagraphs.get(endParaIndex);
        // For content types 1 and 2 the end span is 1, the same span that isWholeParagraphSelected
        // treats as the end of a whole type-1 paragraph.
        int endIndex = 1;
        // 文本段落, 选到行尾
        if (endPara.content.getType() != 1 && endPara.content.getType() != 2) {
            endIndex = endPara.getText().length();
        }

        if (fireEvent) {
            applyStyle(startParaIndex, 0, endParaIndex, endIndex);
        } else {
            setRange(startParaIndex, 0, endParaIndex, endIndex);
        }
    }

    // 删除
    private void deleteAtCursor(boolean fireEvent) {
        // Routing both cases to deleteBackspace keeps that method's precondition, since it throws
        // for any other kind of selection.
        if (isEmpty() || this.isWholeParagraphSelected()) {
            this.deleteBackspace(fireEvent);
        } else {
            this.deleteSelectedText(fireEvent);
        }
    }

    // 光标是否在图片或音频等容器段落上
    private boolean isLocked() {
        // Only a caret can be locked; any non-empty range returns false even if it covers
        // container paragraphs.
        if (isEmpty()) {
            List<KParagraph> paragraphs = editor.getParagraphs();
            TextPosition pos = getSelectionEnd();
            int startPara = pos.getParaIndex();
            KParagraph para = paragraphs.get(startPara);
            return para.isContainer();
        }

        return false;
    }

    @Override
    public void reloadFrom(String path) {
        // Pending flags are dropped before the editor reloads its content, and event 6 follows the
        // reload.
        clearPendingFlags();
        editor.reloadFrom(path);
        editor.fireEvent(6);
    }

    // 在光标处插入音频记录
    @Override
    public void insertText(String name) {
        // Inserts an attachment record with size 0, the current time as its modification stamp and
        // 0 as its read stamp. Nothing is copied; the parent path is only checked, and null stops
        // the command before any change.
        clearPendingFlags();
        if (isLocked()) {
            return;
        }
        // Null parent path means there is nowhere to store attachments, so the command ends before
        // notification is touched.
        String to = FileUtils.getParentPath(editor.getDir());
        if (to == null) {
            return;
        }

        editor.setActive(true);
        editor.setAutoNotify(false);
        long modTs = System.currentTimeMillis();
        this.insertAttachmentRecord(name, 0, modTs, 0L);

        editor.setAutoNotify(true);
        editor.fireEvent(2);
    }

    // 复制图片文件到笔记目录并插入图片段落, 返回目标路径
    @Override
    public String getTextRange(String name, int start, int end) {
        // The destination is the parent of editor.getDir() plus "/" plus the name the resolver
        // derives from the source path's key. A failed copy prints the stack trace and returns
        // null before the document is touched; start and end are passed through to the picture
        // record.
        clearPendingFlags();

        if (isLocked()) {
            return null;
        }
        File src = new File(name);
        String to = FileUtils.getParentPath(editor.getDir());
        if (to == null) {
            return null;
        }

        String fileKey = editor.getResolver().getFileKey(name);
        String fileName = editor.getResolver().resolvePath(fileKey);
        String dest = to + "/" + fileName;

        File destFile = new File(dest);
        try {
            FileUtils.copyFile(src, destFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        editor.setActive(true);
        editor.setAutoNotify(false);
        this.insertTextRecord(fileName, start, end);

        editor.setAutoNotify(true);
        editor.fireEvent(2);

        return dest;
    }

    // 复制音频文件到笔记目录, 并替换引用原文件的段落, 返回目标路径
    @Override
    public String getTextAt(String name, int fileSize) {
        // Copies the file and then updates only the first paragraph whose block path equals the
        // original name. That block is replaced with a new AudioTag holding the copied name, the
        // given size, the source's modification time and the copy's length.
        clearPendingFlags();
        AudioTag block = null;
        if (isLocked()) {
            return null;
        }
        File src = new File(name);
        String to = FileUtils.getParentPath(editor.getDir());
        if (to == null) {
            return null;
        }

        // The destination name is built the same way as in getTextRange: the resolver's key for
        // the source, resolved to a file name under the note's parent directory.
        String fileKey = editor.getResolver().getFileKey(name);
        String fileName = editor.getResolver().resolvePath(fileKey);
        String dest = to + "/" + fileName;

        File destFile = new File(dest);
        try {
            FileUtils.copyFile(src, destFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        editor.setActive(true);
        editor.setAutoNotify(false);

        List<KParagraph> paragraphs = editor.getParagraphs();
        ParagraphContent content;
        AudioTag block1;
        // The break stops at the first match, so later paragraphs referring to the same file keep
        // the old path.
        for (KParagraph paragraph : paragraphs) {
            content = paragraph.content;
            block1 = content.getBlock();
            if (block1 != null && name.equals(block1.getPath())) {
                block = new AudioTag(fileName, fileSize, src.lastModified(), destFile.length());
                content.setBlock(block);
                break;
            }
        }

        // The restore manager is told about the new file only when a paragraph was changed; dest
        // is returned either way.
        if (block != null) {
            editor.getRestoreManager().updateResource(name, fileName, fileSize,
                src.lastModified(), destFile.length());
        }

        editor.setAutoNotify(true);
        editor.fireEvent(2);

        return dest;
    }

    // 插入音频记录
    void insertAttachmentRecord(String name, int fileSize, long modTs, long readTs) {
        // A range is first collapsed to a caret at its end, so the record goes in after the
        // selected text rather than replacing it.
        if (!isEmpty()) {
            setSelection(getCursor().getParaIndex(), getCursor().getSpanIndex());
        }

        int insertAt = this.getSelectionEnd().getParaIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();

        KParagraph para = paragraphs.get(insertAt);
        ParagraphContent paraContent = para.content;

        // The branch is chosen by the caret paragraph's content type. On type 1 the record goes
        // before it when the caret is at its start and after it otherwise; on type 2 it always
        // goes after; on any other type the text paragraph is reused or split.
        if (paraContent.getType() == 1) {
            if (isAtParagraphStart()) {
                editor.insertParagraph(AudioTag.format(name, fileSize, modTs, readTs), insertAt);
            } else {
                editor.insertParagraph(AudioTag.format(name, fileSize, modTs, readTs), insertAt + 1);
                ++insertAt;
            }
        } else if (paraContent.getType() == 2) {
            editor.insertParagraph(AudioTag.format(name, fileSize, modTs, readTs), insertAt + 1);
            ++insertAt;
        } else {
            // An empty text paragraph takes the block itself, and no new paragraph is created.
            if (paraContent.getTextParagraph().isEmpty()) {
                paraContent.setBlock(new AudioTag(name, fileSize, modTs, readTs));
            } else {
                boolean needBlockBelow = false;
                boolean needBlockAbove = false;
                // Both flags are read before cut() runs, because the split changes the paragraph
                // at this index.
                if (this.getSelectionEnd().getSpanIndex() == 0) {
                    needBlockAbove = true;
                }

                needBlockBelow = ((KParagraph) para).isAtEnd(this.getSelectionEnd().getSpanIndex());
                // The split happens at the caret. With the caret at the end, the block goes into
                // the new paragraph after it; at span 0 it goes into the paragraph at insertAt; in
                // the middle, a new record paragraph is placed between the two halves.
                cut();
                if (needBlockBelow) {
                    ++insertAt;
                    para = paragraphs.get(insertAt);
                    paraContent = para.content;
                    paraContent.setBlock(new AudioTag(name, fileSize, modTs, readTs));
                } else if (!needBlockAbove) {
                    ++insertAt;
                    editor.insertParagraph(AudioTag.format(name, fileSize, modTs, readTs), insertAt);
                } else {
                    para = paragraphs.get(insertAt);
                    paraContent = para.content;
                    paraContent.setBlock(new AudioTag(name, fileSize, modTs, readTs));
                }
            }
        }

        // If the paragraph just above the record is type 1 or 2, an empty paragraph is inserted
        // between them. When insertAt is 0 the index is clamped to 0, so the record paragraph
        // itself is checked.
        int next = insertAt - 1;
        if (next < 0) {
            next = 0;
        }

        para = paragraphs.get(next);
        paraContent = para.content;
        if (paraContent.getType() == 1 || paraContent.getType() == 2) {
            editor.insertParagraph("", insertAt);
            ++insertAt;
        }

        // The paragraph after the record must also be editable. An empty one is appended when the
        // record is last, or inserted when the next paragraph is type 1 or 2, so focusAt always
        // exists and the caret lands just below the record.
        boolean atEnd = false;
        if (insertAt == paragraphs.size() - 1) {
            atEnd = true;
        }

        if (atEnd) {
            editor.appendParagraph("");
        } else {
            para = paragraphs.get(insertAt + 1);
            paraContent = para.content;
            if (paraContent.getType() == 1 || paraContent.getType() == 2) {
                editor.insertParagraph("", insertAt + 1);
            }
        }

        int focusAt = insertAt + 1;
        ((KParagraph) paragraphs.get(focusAt)).updateNumbering();
        setSelection(focusAt, 0);
    }

    // 插入图片记录
    void insertTextRecord(String name, int start, int end){
        // Same placement steps as insertAttachmentRecord but with a picture record. The splitting
        // branch runs only for content type 0, so paragraphs of other types get no record placed.
        if (!isEmpty()) {
            setSelection(getCursor().getParaIndex(), getCursor().getSpanIndex());
        }

        int insertAt = this.getSelectionEnd().getParaIndex();

        List<KParagraph> paragraphs = editor.getParagraphs();

        KParagraph para = paragraphs.get(insertAt);
        ParagraphContent paraContent = para.content;

        if (paraContent.getType() == 1) {
            if (isAtParagraphStart()) {
                editor.insertParagraph(ImageInfo.toMarkdown("", name, start, end), insertAt);
            } else {
                editor.insertParagraph(ImageInfo.toMarkdown("", name, start, end), insertAt + 1);
                ++insertAt;
            }
        } else if (paraContent.getType() == 2) {
            editor.insertParagraph(ImageInfo.toMarkdown("", name, start, end), insertAt + 1);
            ++insertAt;
        } else if(paraContent.getType() == 0) {
            // An empty type-0 paragraph becomes the picture in place.
            if (paraContent.getTextParagraph().isEmpty()) {
                paraContent.setPicture(new ImageInfo("", name, start, end));
            } else {
                boolean needBlockBelow = false;
                boolean needBlockAbove = false;
                if (this.getSelectionEnd().getSpanIndex() == 0) {
                    needBlockAbove = true;
                }

                // Read before the split, as in insertAttachmentRecord; the three outcomes place
                // the picture below, in place, or between the two halves.
                needBlockBelow = ((KParagraph) para).isAtEnd(this.getSelectionEnd().getSpanIndex());
                cut();
                if (needBlockBelow) {
                    ++insertAt;
                    para = paragraphs.get(insertAt);
                    paraContent = para.content;
                    paraContent.setPicture(new ImageInfo("", name, start, end));
                } else if (!needBlockAbove) {
                    ++insertAt;
                    editor.insertParagraph(ImageInfo.toMarkdown("", name, start, end), insertAt);
                } else {
                    para = paragraphs.get(insertAt);
                    paraContent = para.content;
                    paraContent.setPicture(new ImageInfo("", name, start, end));
                }
            }
        }

        // Unlike the attachment path, the paragraph above is checked only when one exists, so a
        // record at index 0 gets no empty paragraph above it.
        if(insertAt > 0) {
            int next = insertAt - 1;

            para = paragraphs.get(next);
            paraContent = para.content;
            if (paraContent.getType() == 1 || paraContent.getType() == 2) {
                editor.insertParagraph("", insertAt);
                ++insertAt;
            }
        }

        // Same rule as in insertAttachmentRecord: an empty paragraph is guaranteed after the
        // picture so the caret can move into it.
        boolean atEnd = false;
        if (insertAt == paragraphs.size() - 1) {
            atEnd = true;
        }

        if (atEnd) {
            editor.appendParagraph("");
        } else {
            para = paragraphs.get(insertAt + 1);
            paraContent = para.content;
            if (paraContent.getType() == 1 || paraContent.getType() == 2) {
                editor.insertParagraph("", insertAt + 1);
            }
        }

        int focusAt = insertAt + 1;
        ((KParagraph) paragraphs.get(focusAt)).updateNumbering();
        setSelection(focusAt, 0);
    }

    @Override
    public void applyStyle(int startParaIndex, int startSpanIndex, int endParaIndex, int endSpanIndex) {
        setStyleFlag(startParaIndex, startSpanIndex, endParaIndex, endSpanIndex, false);
    }

    // 用文本替换指定范围
    @Override
    public void insertSpan(int startPara, int startSpan, int endPara, int endSpan, CharSequence text) {
        // Notification stays off for the whole replacement; each exit path turns it back on.
        editor.setActive(true);
        editor.setAutoNotify(false);

        setRange(startPara, startSpan, endPara, endSpan);
        // With a whole type-1 paragraph selected and no replacement text, the paragraph itself is
        // deleted through deleteAtCursor, which sends its own events.
        if (this.isWholeParagraphSelected() && (text == null || text.equals(""))) {
            this.deleteAtCursor(true);
            editor.setAutoNotify(true);
            return;
        }

        // The range is removed silently first; a listener refusal ends the command with nothing
        // inserted.
        if (!isEmpty() && !deleteSelectedText(false)) {
            editor.setAutoNotify(true);
            return;
        }

        // 按换行切割, 换行处拆段
        ArrayList<String> lines = StringSplitter.splitKeepDelimiters(text.toString(), "\n");
        int lineCount = lines.size();
        boolean hasMarkdown = false;
        for (int i = 0; i < lineCount; i++) {
            String line = lines.get(i);

            // 如果是null, 表示换行
            if (line == null) {
                this.cut();
            } else {
                // hasMarkdown holds only the value returned for the last text line, and that value
                // decides whether event 5 is fired.
                hasMarkdown = this.insertParaText(line);
            }
        }

        // Flags are cleared only after all lines are in, so every inserted line receives them.
        clearPendingFlags();
        editor.setAutoNotify(true);
        if (hasMarkdown) {
            editor.fireEvent(5);
        }

        editor.fireEvent(2);
    }

    // 在光标处插入一段不含换行的文字, 文字超出段落长度上限时被截断并返回true
    private boolean insertParaText(CharSequence text) {
        // Callers must delete any range first; a non-empty selection throws.
        if (!isEmpty()) {
            throw new RuntimeException("insertParaText selection status error");
        }
        TextPosition pos = this.getSelectionEnd();
        int cursor = pos.getParaIndex();
        int spanIndex = pos.getSpanIndex();

        List<KParagraph> paragraphs = editor.getParagraphs();
        KParagraph para = paragraphs.get(cursor);
        boolean isMd = false;

        // Text never goes into a type 1 or 2 paragraph. It becomes a new paragraph before it, for
        // a type-1 paragraph with the caret at span 0, or after it otherwise.
        if (para.content.getType() == 1
            || para.content.getType() == 2) {
            // 在图片段落开头插到前面, 否则插入下一段
            if (para.content.getType() == 1
                && pos.getSpanIndex() == 0) {
                editor.insertParagraph(text.toString(), cursor);
            } else {
                cursor++;
                editor.insertParagraph(text.toString(), cursor);
            }
            // applyFlagsAndSelect may turn the selection into the inserted range; the next line
            // collapses it to a caret at the end of the new text.
            applyFlagsAndSelect(cursor, 0, cursor, text.length());
            editor.getSelection().setSelection(cursor, text.length());
        } else {
            boolean truncated = true;
            // Only container paragraphs are capped at 512 characters in total. With 500 present
            // and 20 inserted, allowedLen is 12, the first 12 characters go in and true is
            // returned. With 520 already present, allowedLen is -8, the text is inserted unchanged
            // and true is still returned.
            if (para.isContainer()) {
                int currentLen = para.content.getTextParagraph().getText().length();
                if (text.length() + currentLen > 512) {
                    int allowedLen = 512 - currentLen;
                    if (allowedLen >= 0) {
                        text = text.toString().substring(0, allowedLen);
                    }
                } else {
                    truncated = false;
                }
            } else {
                truncated = false;
            }

            // Empty text, or text cut down to nothing, inserts nothing and leaves the caret
            // unchanged.
            if (text.length() > 0) {
                para.insertText(text, spanIndex);
                applyFlagsAndSelect(cursor, spanIndex, cursor, spanIndex + text.length());
                editor.getSelection().setSelection(cursor, spanIndex + text.length());
            }
            // The returned value is the truncation flag worked out above; the type 1/2 branch
            // always returns false.
            isMd = truncated;
        }
        return isMd;
    }

    // 选中指定范围并删除
    @Override
    public void removeStyle(int startParaIndex, int startSpanIndex, int endParaIndex, int endSpanIndex) {
        // Deletes the given range: a whole type-1 paragraph goes to deleteBackspace, anything else
        // to deleteSelectedText. Both send their own events, and notification is turned on again
        // afterwards in either case.
        clearPendingFlags();
        editor.setActive(true);
        editor.setAutoNotify(false);

        this.setRange(startParaIndex, startSpanIndex, endParaIndex, endSpanIndex);

        if (this.isWholeParagraphSelected()) {
            this.deleteBackspace(true);
        } else {
            this.deleteSelectedText(true);
        }

        editor.setAutoNotify(true);
    }

    // 重置选区到文档开头
    @Override
    public void flush() {
        // setReadOnly(false) sets trackSelection to true, so the next setSelection fires its event
        // even if the caret stays at (0,0).
        this.setReadOnly(false);
        this.setRange(0, 0, 0, 0);
    }

    @Override
    public void copy() {
        // Sets paragraph type 4 on the selected paragraphs through setRealStyle.
        clearPendingFlags();
        setRealStyle(4);
    }

    // 获取选区文字, 段落之间用换行分隔
    @Override
    public String getContent() {
        if (isEmpty()) {
            return "";
        }

        // The first paragraph contributes text from the start span to its length, each middle
        // paragraph its plain text, and the last paragraph text up to the end span, joined by
        // '\n'. A selection over three paragraphs therefore yields tail, newline, whole middle,
        // newline, head.
        TextPosition startPos = this.getSelectionEnd();
        TextPosition endPos = this.getCursor();
        List<KParagraph> paragraphs = editor.getParagraphs();
        int startParaIndex = startPos.paraIndex;
        int endParaIndex = endPos.paraIndex;
        int startSpanIndex = startPos.spanIndex;
        int endSpanIndex = endPos.spanIndex;

        if (startParaIndex == endParaIndex) {
            KParagraph para = paragraphs.get(startParaIndex);
            return para.getText(startSpanIndex, endSpanIndex);
        } else {
            StringBuilder result = new StringBuilder();
            KParagraph para = paragraphs.get(startParaIndex);
            result.append(para.getText(startSpanIndex, para.getLength()));

            for (++startParaIndex; startParaIndex < endParaIndex; ++startParaIndex) {
                result.append('\n');
                para = paragraphs.get(startParaIndex);
                result.append(para.getPlainText());
            }

            result.append('\n');
            para = paragraphs.get(endParaIndex);
            result.append(para.getText(0, endSpanIndex));
            return result.toString();
        }
    }

    // 退格删除
    private void deleteBackspace(boolean fireEvent) {
        // Allowed only for a caret or for exactly one whole type-1 paragraph; deleteAtCursor and
        // removeStyle route these cases here.
        if (!isEmpty() && !isWholeParagraphSelected()) {
            throw new RuntimeException("KSelection.deleteBackspace() selection status is error");
        }
        TextPosition pos = this.getSelectionEnd();
        int startParaIndex = pos.getParaIndex();
        int startSpanIndex = pos.getSpanIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();
        ParagraphContent content = paragraphs.get(startParaIndex).content;
        // Only the caret paragraph is offered to the listener. A refusal returns before
        // notification was turned off, so no event is sent.
        ChangeVerifier listener = editor.getListener();
        if (listener != null) {
            Map<Integer, ParagraphContent> deletedParas = new HashMap<>();
            deletedParas.put(startParaIndex, content);
            if (!listener.canRestoreDeleted(deletedParas)) {
                return;
            }
        }

        // Text paragraphs: delete one character, clear a list type, or merge into the paragraph
        // above.
        if (!content.isPicture() && !content.isBlock()) {
            if (fireEvent) {
                editor.setAutoNotify(false);
            }

            // deleteCharBefore only selects the character, one or two chars for a surrogate pair,
            // and deleteSelectedText then removes that range.
            if (startSpanIndex > 0) {
                // 先选中光标前的字符, 再删除选区
                deleteCharBefore();
                deleteSelectedText(false);
            } else {
                KParagraph para = paragraphs.get(startParaIndex);
                ParagraphProperty prop = para.getProperty();

                // 列表段落开头退格, 先取消列表
                if (ParagraphType.isListType(prop.getTypeId())) {
                    prop.setType(0, true);
                } else if (startParaIndex > this.firstIndex()) {
                    int upAt = startParaIndex - 1;
                    KParagraph upPara = paragraphs.get(upAt);
                    // Above is a type 1 or 2 paragraph. The caret moves to span 1 of it, and the
                    // current paragraph is removed only when isTextOnly() is false and it is not
                    // the last paragraph. Event 2 follows a removal, event 1 a bare caret move.
                    if (upPara.content.getType() == 1
                        || upPara.content.getType() == 2) {
                        // 上段是图片, 光标移到图片后
                        setSelection(upAt, 1);

                        boolean delPara = !para.isTextOnly() && startParaIndex != paragraphs.size() - 1;
                        if (delPara) {
                            paragraphs.remove(startParaIndex);
                            if (paragraphs.size() > 0) {
                                paragraphs.get(0).updateNumbering();
                            }
                        }

                        if (fireEvent) {
                            editor.setAutoNotify(true);
                            if (delPara) {
                                editor.fireEvent(2);
                            } else {
                                editor.fireEvent(1);
                            }
                        }

                        return;
                    }

                    // 合并到上一段
                    int keepLen = upPara.getText().length();

                    // Property type ids 1 and 2 are reset to 0 before appending, so the merged
                    // text does not carry them into the upper paragraph.
                    int paraType = para.getProperty().getTypeId();
                    if (paraType == 1 || paraType == 2) {
                        para.getProperty().setType(0, false);
                    }
                    upPara.appendParagraph(para, true);
                    upPara.updateNumbering();
                    setSelection(upAt, keepLen);
                }
            }

            if (fireEvent) {
                editor.setAutoNotify(true);
                editor.fireEvent(2);
            }
            return;
        }

        // 删除图片和音频
        if (startSpanIndex == 0) {
            int firstIndex = this.firstIndex();
            boolean nextLock = false;
            // If the removed paragraph is at firstIndex and the next one is also a picture or
            // block, an empty paragraph is inserted in its place after removal.
            if (firstIndex == startParaIndex && paragraphs.size() > startParaIndex + 1) {
                KParagraph nextLockPara = paragraphs.get(startParaIndex + 1);
                if (nextLockPara.content.isPicture() || nextLockPara.content.isBlock()) {
                    nextLock = true;
                }
            }

            // 图片段落开头且没有选中图片, 只移动光标
            if (content.isPicture() && isEmpty()) {
                if (firstIndex == startParaIndex) {
                    return;
                }
                int prevPara = startParaIndex - 1;
                if (prevPara >= firstIndex) {
                    setSelection(prevPara, paragraphs.get(prevPara).getLength());
                    return;
                }
            }

            paragraphs.remove(startParaIndex);
            // 下一段也是容器时补一个空段
            if (nextLock) {
                editor.insertParagraph("", startParaIndex);
            }

            // The caret goes to the end of the paragraph above, or to the start of firstIndex when
            // there is none.
            int upAt = startParaIndex - 1;
            if (upAt >= firstIndex) {
                setSelection(upAt, paragraphs.get(upAt).getLength());
            } else {
                setSelection(firstIndex, 0);
            }

            // Removing a paragraph can shift numbered paragraphs, so numbering is refreshed from
            // paragraph 0.
            if (paragraphs.size() > 0) {
                paragraphs.get(0).updateNumbering();
            }

            if (fireEvent) {
                editor.setAutoNotify(true);
                editor.fireEvent(2);
            }
        } else if (startSpanIndex == 1) {
            if (content.getType() == 1) {
                // 选中整张图片
                applyStyle(startParaIndex, 0, startParaIndex, 1);
            } else {
                setSelection(startParaIndex, 0);
            }

            if (fireEvent) {
                editor.setAutoNotify(true);
                editor.fireEvent(4);
            }
        }
    }

    // 第一个可编辑段落的索引, 目前总是0
    private int firstIndex() {
        List<KParagraph> paragraphs = editor.getParagraphs();
        if (paragraphs.size() > 0) {
            paragraphs.get(0).isContainer();
        }
        return 0;
    }

    // 选中光标前的一个字符, 代理对按一个字符处理
    private void deleteCharBefore() {
        // Only sets the selection and deletes nothing; for type 1 or 2 paragraphs, or span 0, the
        // selection is left as it was.
        TextPosition selectionEnd = this.getSelectionEnd();
        int para = selectionEnd.getParaIndex();
        int spanIndex = selectionEnd.getSpanIndex();
        if (spanIndex <= 0) {
            return;
        }
        List<KParagraph> paragraphs = editor.getParagraphs();
        KParagraph keParagraph = paragraphs.get(para);
        if (keParagraph.getContent().getType() != 1
            && keParagraph.getContent().getType() != 2) {
            String content = keParagraph.content.getTextParagraph().getText();

            char beforeChar = content.charAt(spanIndex - 1);

            // In "a" followed by an emoji (three chars), a caret at 3 sees a low surrogate at 2
            // and a high one at 1, so the range is (1,3). A caret at 2, between the pair, matches
            // the second test and also selects (1,3).
            if (Character.isLowSurrogate(beforeChar)) {
                if (spanIndex - 2 >= 0 && Character.isHighSurrogate(content.charAt(spanIndex - 2))) {
                    setRange(para, spanIndex - 2, para, spanIndex);
                    return;
                }
            } else if (Character.isHighSurrogate(beforeChar)
                && spanIndex < content.length()
                && Character.isLowSurrogate(content.charAt(spanIndex))) {
                setRange(para, spanIndex - 1, para, spanIndex + 1);
                return;
            }

            setRange(para, spanIndex - 1, para, spanIndex);
        }
    }

    // 切换待办段落的勾选状态
    @Override
    public void setAlignment(int index) {
        // Only paragraphs with type id 3 are toggled; the cast to TaskType depends on that id
        // check.
        clearPendingFlags();
        KParagraph p = editor.getParagraphs().get(index);
        ParagraphProperty prop = p.getProperty();
        if (prop.getTypeId() != 3) {
            return;
        }

        TaskType taskType = (TaskType) prop.getType();
        taskType.setChecked(!taskType.isChecked());

        // 勾选后要重新排版
        p.setLayoutCache(null);
        editor.fireEvent(3);

        editor.setActive(true);
    }

    @Override
    public void setReadOnly(boolean state) {
        // Read-only true clears trackSelection, and isModified then reports false.
        this.trackSelection = !state;
    }

    @Override
    public void unlockLayout() {
        // Order matters: any selection is removed first so that imported or pasted content
        // replaces it.
        clearPendingFlags();

        // selectsNothing is false for any range and also for a caret on a type-2 paragraph at a
        // span other than 1, so that caret case also goes to deleteAtCursor.
        if (!selectsNothing()) {
            this.deleteAtCursor(false);
        }

        // If NoteFiles.importNote reports true, the import is the whole action and the data-source
        // text is not pasted.
        if (!consumeEditGuard()) {
            final TextHolder textHolder = editor.getDataSource();
            if (textHolder.hasText()) {
                pasteText(textHolder.getText());
            }
        }

        editor.setActive(true);
    }

    boolean consumeEditGuard() {
        // Event 2 is fired here only when the import succeeded, since pasteText fires its own
        // events.
        boolean editGuard = NoteFiles.importNote(editor);
        if (editGuard) {
            editor.fireEvent(2);
        }

        return editGuard;
    }

    @Override
    public void lockLayout() {
        // Deletes the selection or the character before the caret, with events.
        clearPendingFlags();
        editor.setActive(true);
        deleteAtCursor(true);
    }

    // 无选区时记录待应用的标记, 有选区时直接切换
    @Override
    public void scrollToCursor() {
        // With a caret, flag 1 is only recorded through StyledText.toggleFlag and takes effect on
        // the next inserted text; with a range, it is applied straight away to the selected runs.
        if (isEmpty()) {
            pendingFlags = StyledText.toggleFlag(pendingFlags, 1);
        } else {
            clearPendingFlags();
            editor.setActive(true);
            applyCharFlag(1);
            editor.fireEvent(2);
        }
    }

    // 判断当前选区是不是正好选中整张图片
    public boolean isWholeParagraphSelected() {
        // True only when both positions are in one type-1 paragraph and cover exactly span 0 to
        // span 1.
        int startParaIndex = startPos.paraIndex;
        int tarParaIndex = endPos.paraIndex;
        int startSpanIndex = startPos.spanIndex;
        int endSpanIndex = endPos.spanIndex;

        return startParaIndex == tarParaIndex
            && ((KParagraph) editor.getParagraphs().get(startParaIndex)).getContent().getType() == 1
            && startSpanIndex == 0
            && endSpanIndex == 1;
    }

    @Override
    public void cancelEdit(){
        // Pending flags are dropped before the checklist type is toggled on the selected
        // paragraphs.
        clearPendingFlags();
        toggleChecklist();
    }

    // 切换选中段落的待办类型, 全部是待办时取消
    private void toggleChecklist() {
        // For several paragraphs, containers take part in the all-task check, so a container whose
        // type id is not 3 makes the whole set become type 3, but containers themselves are never
        // changed. A single container paragraph returns without any event.
        int i = getSelectionEnd().getParaIndex();
        int j = getCursor().getParaIndex();

        List<KParagraph> paragraphs = editor.getParagraphs();

        int newStyle = 3;
        KParagraph para;

        if (i != j) {
            boolean isAllList = true;
            for (int k = i; k <= j; ++k) {
                para = paragraphs.get(k);
                if (para.getProperty().getTypeId() != 3) {
                    isAllList = false;
                    break;
                }
            }

            if (isAllList) {
                newStyle = 0;
            }

            for (; i <= j; ++i) {
                para = paragraphs.get(i);
                // 容器不处理
                if (!para.isContainer()) {
                    para.getProperty().setType(newStyle, false);
                }
            }
        } else {
            para = paragraphs.get(i);
            if (para.isContainer()) {
                return;
            }
            ParagraphProperty property = para.getProperty();
            if (property.getTypeId() != 3) {
                property.setType(3, false);
            } else {
                property.setType(0, false);
            }
        }

        editor.setActive(true);
        editor.fireEvent(2);
    }

    /**
     * 判断是否是一个mark字符
     */
    private static boolean isMarkChar(char ch) {
        // Combining marks count as part of a word in undo, so accented letters built from
        // combining sequences are not split.
        int type = Character.getType(ch);
        return type == Character.NON_SPACING_MARK
               || type == Character.ENCLOSING_MARK
               || type == Character.COMBINING_SPACING_MARK;
    }

    // 设置选中段落的类型
    private void setRealStyle(int styleId) {
        // allSame is true when every selected paragraph, containers included, already has styleId.
        // isOneSide passes true to setType for a single paragraph or when all already match: for
        // paragraphs 2 to 4 with one different type, false is passed.
        int startPara = this.getSelectionEnd().getParaIndex();
        int endPara = this.getCursor().getParaIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();

        boolean allSame;
        int para = startPara;

        while(true) {
            if (para > endPara) {
                allSame = true;
                break;
            }

            if (paragraphs.get(para).getProperty().getTypeId() != styleId) {
                allSame = false;
                break;
            }

            ++para;
        }

        boolean isOneSide = startPara == endPara || allSame;

        while(startPara <= endPara) {
            KParagraph paragraph = paragraphs.get(startPara);
            if (!paragraph.isContainer()) {
                paragraph.getProperty().setType(styleId, isOneSide);
            }
            ++startPara;
        }

        editor.setActive(true);
        editor.fireEvent(2);
    }

    // 对选区内文本段落的字符切换标记: 全部已有则清除, 否则全部设置
    private void applyCharFlag(int flags) {
        // All selected runs in text paragraphs are checked first: if every one has the flags they
        // are cleared, otherwise they are all set. Non-text paragraphs at either edge are skipped,
        // and with no text paragraph in range nothing changes.
        List<KParagraph> paras = editor.getParagraphs();

        TextPosition selectBegin = this.getSelectionEnd();
        TextPosition selectEnd = this.getCursor();

        int beginPara = selectBegin.getParaIndex();
        int endPara = selectEnd.getParaIndex();

        int first;
        // Loop bodies are empty; the headers only move first forward and last backward past
        // paragraphs whose content type is not 0.
        for (first = beginPara; first <= endPara && paras.get(first).content.getType() != 0; ++first) {
        }

        int last;
        for (last = endPara; last >= first && paras.get(last).content.getType() != 0; --last) {
        }

        // 没有文字段落
        if (first > last) {
            return;
        }

        ParagraphContent typeStart = paras.get(selectBegin.getParaIndex()).content;
        ParagraphContent typeEnd = paras.get(selectEnd.getParaIndex()).content;
        boolean state = true;

        int beginRun;
        if (typeStart.getType() == 0) {
            // The start paragraph's run is looked up at startSpan + 1 and the end paragraph's run
            // at endSpan; non-text edges use run 0.
            beginRun = typeStart.getTextParagraph().runIndexAt(selectBegin.getSpanIndex() + 1);
        } else {
            beginRun = 0;
        }

        int endRun;
        if (typeEnd.getType() == 0) {
            endRun = typeEnd.getTextParagraph().runIndexAt(selectEnd.getSpanIndex());
        } else {
            endRun = 0;
        }

        for (int j = first; j <= last; ++j) {
            KParagraph para = paras.get(j);

            int i;
            if (j == beginPara) {
                i = beginRun;
            } else {
                i = 0;
            }

            ParagraphContent content = para.content;
            // On the end paragraph the check includes run endRun; elsewhere it runs up to
            // getTextLength(). The break below leaves only the inner loop, and state stays false.
            int limit = j == endPara ? endRun + 1 : content.getTextLength();
            for (; i < limit; ++i) {
                if (!content.getRun(i).isFlagSet(flags)) {
                    state = false;
                    break;
                }
            }
        }

        // 在选区边界拆分文字块
        if (beginPara == first) {
            beginRun = paras.get(beginPara).content.getTextParagraph().splitAt(selectBegin.getSpanIndex());
        }

        if (endPara == last) {
            endRun = paras.get(endPara).content.getTextParagraph().splitAt(selectEnd.getSpanIndex());
        }

        for (int k = first; k <= last; ++k) {
            KParagraph para = paras.get(k);
            // The layout cache of every touched paragraph is cleared so that the changed flags are
            // laid out again.
            para.setLayoutCache(null);
            int i;
            if (k == beginPara) {
                i = beginRun;
            } else {
                i = 0;
            }

            ParagraphContent content = para.content;
            // In this pass the end paragraph's split index is an exclusive bound.
            for (int j = k == endPara ? endRun : content.getTextLength(); i < j; ++i) {
                StyledText record = content.getRun(i);
                if (state) {
                    record.clearFlag(flags);
                } else {
                    record.setFlag(flags);
                }
            }
        }
    }

    // 把待应用的标记作用到新插入的文字上
    private void applyFlagsAndSelect(
            final int startParaIndex, final int startSpanIndex,
            final int endParaIndex, final int endSpanIndex) {
        // With no pending flags the selection is left alone. Otherwise it becomes the inserted
        // range, and each set bit is applied in the order 1, 2, 4, 8; pendingFlags 5 applies flags
        // 1 and 4. Because applyCharFlag toggles, text whose runs already carry a flag has that
        // flag cleared.
        if (pendingFlags == 0) {
            return;
        }

        setRange(startParaIndex, startSpanIndex, endParaIndex, endSpanIndex);
        if ((pendingFlags & 1) != 0) {
            applyCharFlag(1);
        }

        if ((pendingFlags & 2) != 0) {
            applyCharFlag(2);
        }

        if ((pendingFlags & 4) != 0) {
            applyCharFlag(4);
        }

        if ((pendingFlags & 8) != 0) {
            applyCharFlag(8);
        }
    }

    // 用文字替换当前选区
    public void pasteText(CharSequence text) {
        // A caret with empty text is a no-op; an empty string over a range still deletes the
        // range.
        if (isEmpty() && text.length() == 0) {
            return;
        }

        editor.setActive(true);
        editor.setAutoNotify(false);

        if (!isEmpty()) {
            deleteSelectedText(false);
        }

        // Same line handling as insertSpan: null entries split the paragraph, other entries are
        // inserted at the caret.
        ArrayList<String> lines = StringSplitter.splitKeepDelimiters(text.toString(), "\n");

        int lineCount = lines.size();
        boolean hasMarkdown = false;

        for (int i = 0; i < lineCount; ++i) {
            String line = (String) lines.get(i);

            // 如果是换行, 拆分段落
            if (line == null) {
                this.cut();
            } else {
                hasMarkdown = this.insertParaText(line);
            }
        }

        clearPendingFlags();
        editor.setAutoNotify(true);
        if (hasMarkdown) {
            editor.fireEvent(5);
        }

        editor.fireEvent(2);
    }

    // 选中光标所在的词
    @Override
    public void undo() {
        // Works only on a caret; a range returns at once. The new span indices are written
        // straight into the stored positions, keeping the paragraph, so trackSelection is not
        // changed.
        int step = 0;
        clearPendingFlags();

        if (!isEmpty()) {
            return;
        }

        TextPosition start = getSelectionEnd();
        int startParaIndex = start.paraIndex;
        int endSpanIndex = start.spanIndex;
        KParagraph para = (KParagraph) this.editor.getParagraphs().get(startParaIndex);
        String content = para.getText();

        if (content.length() == 0) {
            return;
        }

        // 光标处于代理对中间或之前时, 选中整个字符
        if (endSpanIndex < content.length()) {
            if (Character.isLowSurrogate(content.charAt(endSpanIndex))) {
                int prev = endSpanIndex - 1;
                if (prev >= 0 && Character.isHighSurrogate(content.charAt(prev))) {
                    getSelectionEnd().spanIndex = prev;
                    getCursor().spanIndex = endSpanIndex + 1;
                    return;
                }
            }

            if (Character.isHighSurrogate(content.charAt(endSpanIndex))) {
                int after = endSpanIndex + 2;
                if (after <= content.length() && Character.isLowSurrogate(content.charAt(endSpanIndex + 1))) {
                    getSelectionEnd().spanIndex = endSpanIndex;
                    getCursor().spanIndex = after;
                    return;
                }
            }
        }

        // 先向前最多15个字符
        int startSpanIndex;
        // Word characters are letters, digits and combining marks. Example: "hello world" with the
        // caret at 3 moves back to 0 (3 steps), forward to 5 stopping at the space (5 steps), and
        // the last loop cannot go further back, so (0,5) "hello" is selected.
        for (startSpanIndex = endSpanIndex; step < 15 && startSpanIndex > 0; startSpanIndex--, step++) {
            char ch = content.charAt(startSpanIndex - 1);
            if (!Character.isLetterOrDigit(ch) && !isMarkChar(ch)) {
                break;
            }
        }

        // 再向后, 总数不超过30个字符
        for (; step < 30 && endSpanIndex < content.length(); endSpanIndex++, step++) {
            char ch = content.charAt(endSpanIndex);
            if (!Character.isLetterOrDigit(ch) && !isMarkChar(ch)) {
                break;
            }
        }

        // 剩余的额度继续向前
        for (; step < 30 && startSpanIndex > 0; startSpanIndex--, step++) {
            char ch = content.charAt(startSpanIndex - 1);
            if (!Character.isLetterOrDigit(ch) && !isMarkChar(ch)) {
                break;
            }
        }

        getSelectionEnd().spanIndex = startSpanIndex;
        getCursor().spanIndex = endSpanIndex;
        editor.fireEvent(1);
    }

    @Override
    public void selectAll() {
        clearPendingFlags();
        // Sets paragraph type 1 on the selected paragraphs.
        setRealStyle(1);
    }

    // 在光标处拆分段落
    @Override
    public void cut() {
        // The split happens at the start position, and container paragraphs are not split. When
        // splitAt reports success, the caret moves to the new paragraph after its leading
        // whitespace, so an indented line keeps the caret after the indent.
        TextPosition pos = getSelectionEnd();
        int para = pos.getParaIndex();
        KParagraph oPara = (KParagraph) editor.getParagraphs().get(para);
        if (oPara.isContainer()) {
            return;
        }
        editor.setActive(true);
        if (oPara.splitAt(pos.getSpanIndex(), false)) {
            oPara = (KParagraph) editor.getParagraphs().get(para + 1);
            editor.getSelection().setSelection(para + 1, oPara.getLeadingWhitespace()
                .length());
        }

        editor.fireEvent(2);
    }

    @Override
    public void redo() {
        clearPendingFlags();
        // Sets paragraph type 2 on the selected paragraphs.
        setRealStyle(2);
    }

    @Override
    public TextPosition getCursor() {
        // endPos is the later position of the selection.
        return this.endPos;
    }

    @Override
    public TextPosition getSelectionEnd() {
        // startPos is the earlier position of the selection, even though the method name says end.
        return this.startPos;
    }

    // 是否选中了全文
    @Override
    public boolean canUndo() {
        // True only when the selection runs from (0,0) to the full length of the last paragraph; a
        // caret is never counted.
        if (isEmpty()) {
            return false;
        }

        TextPosition format = this.getSelectionEnd();
        TextPosition temp = this.getCursor();
        List<KParagraph> paras = editor.getParagraphs();
        return format.paraIndex == 0 && format.spanIndex == 0
               && temp.paraIndex == paras.size() - 1
               && temp.spanIndex == ((KParagraph) paras.get(temp.paraIndex)).getLength();
    }

    @Override
    public void paste(){
        // The selected text is written to the data source before anything is deleted, so it holds
        // exactly what is removed; then the selection or preceding character is deleted with
        // events.
        clearSelection();
        if (!selectsNothing()) {
            this.deleteAtCursor(true);
        }
        editor.setActive(true);
    }

    // 把选区文字写入数据源
    @Override
    public void clearSelection() {
        // This object and editor.getSelection() are both checked, and either one selecting nothing
        // stops the copy.
        clearPendingFlags();
        if (selectsNothing()) {
            return;
        }

        NoteEditor selection = editor.getSelection();
        if (selection.selectsNothing()) {
            return;
        }
        TextPosition start = selection.getSelectionEnd();
        TextPosition end = selection.getCursor();
        int paraStart = start.getParaIndex();
        int paraEnd = end.getParaIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();
        ChangeVerifier listener = editor.getListener();
        if (listener != null) {
            Map<Integer, ParagraphContent> deletedParas = new HashMap<>();
            for (int i = paraStart; i <= paraEnd; ++i) {
                deletedParas.put(i, paragraphs.get(i).getContent());
            }
            // The listener sees the paragraphs spanned by the selection; a refusal leaves the data
            // source unchanged.
            if (!listener.canRestoreInserted(deletedParas)) {
                return;
            }
        }

        // The note is saved before the text is captured and stored.
        prepareEdit();
        String curText = this.getContent();
        TextHolder textHolder = editor.getDataSource();
        textHolder.setText(curText);
    }

    void prepareEdit() {
        NoteFiles.saveNote(editor);
    }

    @Override
    public void refresh() {
        if (isEmpty()) {
            // Flag 2 follows the same pending-or-apply rule as scrollToCursor.
            pendingFlags = StyledText.toggleFlag(pendingFlags, 2);
        } else {
            clearPendingFlags();
            editor.setActive(true);
            applyCharFlag(2);
            editor.fireEvent(2);
        }
    }

    @Override
    public void deleteSelection() {
        if (isEmpty()) {
            // Flag 8 follows the same pending-or-apply rule; despite the name, nothing is deleted.
            pendingFlags = StyledText.toggleFlag(pendingFlags, 8);
        } else {
            clearPendingFlags();
            editor.setActive(true);
            applyCharFlag(8);
            editor.fireEvent(2);
        }
    }

    @Override
    public void focus() {
        clearPendingFlags();
        // Sets paragraph type 5 on the selected paragraphs.
        setRealStyle(5);
    }

    @Override
    public void save() {
        clearPendingFlags();
        // Sets paragraph type 0 on the selected paragraphs.
        setRealStyle(0);
    }

    @Override
    public void clear() {
        clearPendingFlags();
        // Selects the whole document through applyStyle, so selection events are fired.
        selectWholeDocument(false, true);
    }

    @Override
    public boolean isModified() {
        // Returns trackSelection, which only setReadOnly sets back to true once the selection has
        // been set.
        return this.trackSelection;
    }

    // 设置选区, extraEvent 为 true 时额外发送一次通知
    @Override
    public void setStyleFlag(int startParaIndex, int startSpanIndex, int endParaIndex, int endSpanIndex, boolean extraEvent) {
        clearPendingFlags();
        if (trackSelection) {
            trackSelection = false;
        }

        // The check compares the arguments as given, before setRange orders them, against the
        // stored positions; an unchanged range sends no events.
        if (startPos.getParaIndex() == startParaIndex &&
            startPos.getSpanIndex() == startSpanIndex &&
            endPos.getParaIndex() == endParaIndex &&
            endPos.getSpanIndex() == endSpanIndex) {
            return;
        }

        setRange(startParaIndex, startSpanIndex, endParaIndex, endSpanIndex);
        editor.fireEvent(1);
        if (extraEvent) {
            editor.fireEvent(7);
        }
    }

    // 设置光标位置
    @Override
    public void setSelection(int paraIndex, int spanIndex) {
        // A caret already at this position is skipped only while trackSelection is false, so the
        // first call after construction or setReadOnly(false) always fires.
        if (startPos.getParaIndex() == paraIndex
            && startPos.getSpanIndex() == spanIndex
            && endPos.getParaIndex() == paraIndex
            && endPos.getSpanIndex() == spanIndex
            && !trackSelection) {
            return;
        }

        if (trackSelection) {
            trackSelection = false;
        }

        // Every caret move drops pending flags, so flags recorded with a caret survive only until
        // the caret moves or text is inserted.
        clearPendingFlags();
        this.setRange(paraIndex, spanIndex, paraIndex, spanIndex);
        editor.fireEvent(1);
    }

    // 向后移动光标或扩展选区
    @Override
    public void setEditable(boolean extend, boolean moveStart) {
        // Without extend, a caret moves one span right, or from the end of a paragraph to the
        // start of the next: (2,5) in a 5-long paragraph becomes (3,0). At the very end it stays
        // put. A range collapses to its end position.
        int newStartSpan = 0;
        if (!extend) {
            int para = getCursor().getParaIndex();
            int span = getCursor().getSpanIndex();
            if (isEmpty()) {
                if (span >= ((KParagraph) editor.getParagraphs().get(para)).getLength()) {
                    if (para < editor.getParagraphs().size() - 1) {
                        para++;
                        setSelection(para, 0);
                    }
                    return;
                }
                span++;
            }
            setSelection(para, span);
        } else {
            int startPara = getSelectionEnd().getParaIndex();
            int startSpan = getSelectionEnd().getSpanIndex();
            int endPara = getCursor().getParaIndex();
            int endSpan = getCursor().getSpanIndex();
            // moveStart is ignored for a caret, so extending from a caret always moves the end.
            // Moving a start past the end of its paragraph goes to (next paragraph, 0) because
            // newStartSpan stays 0.
            if (isEmpty() ? false : moveStart) {
                if (startSpan < ((KParagraph) editor.getParagraphs().get(startPara)).getLength()) {
                    newStartSpan = startSpan + 1;
                } else if (startPara < editor.getParagraphs().size() - 1) {
                    startPara++;
                } else {
                    newStartSpan = startSpan;
                }
            } else if (endSpan >= ((KParagraph) editor.getParagraphs().get(endPara)).getLength()) {
                if (endPara < editor.getParagraphs().size() - 1) {
                    endPara++;
                    newStartSpan = startSpan;
                    endSpan = 0;
                } else {
                    newStartSpan = startSpan;
                }
            } else {
                endSpan++;
                newStartSpan = startSpan;
            }
            applyStyle(startPara, newStartSpan, endPara, endSpan);
        }
    }

    // 向前移动光标或扩展选区
    @Override
    public void setWrapping(boolean extend, boolean moveStart) {
        // Without extend, a caret moves one span left, or from span 0 to the end of the previous
        // paragraph; at (0,0) nothing happens. A range collapses to its start position.
        if (!extend) {
            int para = getSelectionEnd().getParaIndex();
            int span = getSelectionEnd().getSpanIndex();
            if (isEmpty()) {
                if (span == 0) {
                    if (para <= 0) {
                        return;
                    }
                    para--;
                    span = ((KParagraph) editor.getParagraphs().get(para)).getLength();
                } else {
                    span--;
                }
            }
            setSelection(para, span);
        } else {
            int startPara = getSelectionEnd().getParaIndex();
            int startSpan = getSelectionEnd().getSpanIndex();
            int endPara = getCursor().getParaIndex();
            int endSpan = getCursor().getSpanIndex();
            // With extend, a caret always grows the selection backwards by moving the start; for a
            // range, moveStart picks which end moves. At (0,0) the position is unchanged, and
            // applyStyle then fires no event because the range is the same.
            if (isEmpty() ? true : moveStart) {
                if (startSpan == 0) {
                    if (startPara > 0) {
                        startPara--;
                        startSpan = ((KParagraph) editor.getParagraphs().get(startPara)).getLength();
                    }
                } else {
                    startSpan--;
                }
            } else if (endSpan == 0) {
                if (endPara > 0) {
                    endPara--;
                    endSpan = ((KParagraph) editor.getParagraphs().get(endPara)).getLength();
                }
            } else {
                endSpan--;
            }
            applyStyle(startPara, startSpan, endPara, endSpan);
        }
    }

    // 当前选区是不是一个空区间
    @Override
    public boolean isEmpty() {
        return startPos.equals(endPos);
    }

    // 光标是否在文本段落、图片段落或草图之后
    @Override
    public boolean selectsNothing() {
        // True for a caret in a type 0 or type 1 paragraph, or a caret at span 1 of a type 2
        // paragraph; false for any range and for every other caret.
        if (!this.isEmpty()) {
            return false;
        }
        TextPosition cursor = this.getSelectionEnd();
        int nStartParaIndex = cursor.getParaIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();
        int type = paragraphs.get(nStartParaIndex).content.getType();

        if (type == 0) {
            return true;
        }
        if (type == 1) {
            return true;
        }
        return type == 2 && this.getSelectionEnd().getSpanIndex() == 1;
    }

    // 选中段落共同的类型, 不一致时返回-1
    @Override
    public int getLength() {
        // Returns the property type id shared by all selected paragraphs, or -1 if any differs:
        // ids 3, 3, 0 give -1.
        int beginPara = this.getSelectionEnd().getParaIndex();
        int endPara = this.getCursor().getParaIndex();
        List<KParagraph> paragraphs = editor.getParagraphs();

        int typeId = paragraphs.get(beginPara).getProperty().getTypeId();

        while (++beginPara <= endPara) {
            if (paragraphs.get(beginPara).getProperty().getTypeId() != typeId) {
                typeId = -1;
                break;
            }
        }

        return typeId;
    }

    @Override
    public String toString() {
        return isEmpty()
                ? "Cursor at :("
                  + getSelectionEnd().getParaIndex()
                  + ", "
                  + getSelectionEnd().getSpanIndex()
                  + ")"
                : "Selection at ;("
                  + getSelectionEnd().getParaIndex()
                  + ", "
                  + getSelectionEnd().getSpanIndex()
                  + ")to ("
                  + getCursor().getParaIndex()
                  + ", "
                  + getCursor().getSpanIndex()
                  + ")";
    }

    private void clearPendingFlags() {
        pendingFlags = 0;
    }

}
