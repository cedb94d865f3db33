/*
 * Edits one paragraph inside its NoteCore's shared paragraph list, where insert, split and append
 * find it by indexOf. Every content change ends in setLayoutCache(null), which drops the layout
 * cache and sets dirty. clone and cloneAsChild deep-copy property and content and set the source
 * link that NoteSnapshot reuses while dirty stays false.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 段落：由段落属性（前缀类型）和段落内容（文本、图片或块）组成，
 * 支持拆分、合并、插入文本以及写出为 Markdown 文本。
 */
public class KParagraph implements Cloneable {

    private ParagraphProperty property;
    public ParagraphContent content;
    public NoteCore document;
    // Note: Runtime Cached
    private LayoutCache layoutCache = null;
    // Note: Runtime Cached
    private KParagraph source = null;

    /**
     * Set whenever setLayoutCache gets null and cleared by clone and cloneAsChild, so it means the
     * paragraph changed since its last copy.
     */
    private boolean dirty = false;


    public KParagraph(NoteCore document) {
        this.property = new ParagraphProperty(this);
        this.content = new ParagraphContent(this);
        this.document = document;
    }

    /**
     * The paragraph is not yet in the document list here, so the renumbering that an ordered
     * prefix triggers finds no index and returns early.
     */
    public KParagraph(NoteCore document, String text) {
        this.property = new ParagraphProperty(this);
        this.content = new ParagraphContent(this);
        this.document = document;
        this.parseText(text);
    }

    private void markDirty() {
        this.dirty = true;
    }

    /**
     * Returns the whole input length, not what the content parser consumed. For example, "- [x]
     * buy" gives a checked task with content "buy".
     */
    public int parseText(String text) {
        // 处理段落前缀
        int prefixLength = property.parsePrefix(text);
        // 其余文本放入内容中
        content.parseContent(text.substring(prefixLength, text.length()));
        return text.length();
    }

    public KParagraph getSource() {
        return this.source;
    }

    /**
     * Inserts at this paragraph's own index, which pushes this one down. Leading spaces are copied
     * only when cloneNestedProperty is set and the type is NORMAL. A heading becomes NORMAL in the
     * new paragraph, while other types are copied.
     */
    public KParagraph insertParagraphBefore(boolean cloneNestedProperty) {
        List<KParagraph> paragraphs = document.getParagraphs();
        int index = paragraphs.indexOf(this);
        int typeId = getProperty().getTypeId();
        String leadingWhitespace = cloneNestedProperty && typeId == ParagraphProperty.NORMAL ? this.getLeadingWhitespace() : "";
        KParagraph newParagraph = new KParagraph(document, leadingWhitespace);
        paragraphs.add(index, newParagraph);
        // setType runs after the add so that its renumbering can find the new paragraph in the
        // list.
        if (typeId != ParagraphProperty.HEADING_1 && typeId != ParagraphProperty.HEADING_2) {
            newParagraph.getProperty().setType(typeId, true);
        } else {
            newParagraph.getProperty().setType(ParagraphProperty.NORMAL, true);
        }
        return newParagraph;
    }

    public void resetStyle(int start) {
        resetStyle(start, getLength());
    }

    /**
     * 删除 start 到 end 之间的文本；非文本段落在 start 为 0 时恢复为空文本段落。
     */
    public void resetStyle(int start, int end) {
        // For a picture or block, a start other than 0 leaves the content as it is, but the cache
        // is still dropped and the paragraph is marked dirty.
        if (this.content.getType() == ParagraphContent.TEXT) {
            this.content.getTextParagraph().deleteText(start, end);
        } else if (start == 0) {
            // 清除图片或块，内容恢复为空文本
            this.content.setPicture(null);
            // Clearing both slots leaves fresh empty text whichever one was set, because each
            // setter given null creates an empty text paragraph.
            this.content.setBlock(null);
        }
        setLayoutCache(null);
    }

    /**
     * Releases the old cache unless the same object is passed again. Null is the invalidation path
     * every edit uses, and it marks the paragraph dirty for the next snapshot.
     */
    public void setLayoutCache(LayoutCache layout) {
        LayoutCache oldCache = this.layoutCache;
        if (oldCache != null && oldCache != layout) {
            oldCache.release();
        }
        this.layoutCache = layout;
        if (layout == null) {
            markDirty();
        }
    }

    public void setDocument(NoteCore kNoteCore) {
        this.document = kNoteCore;
    }

    /**
     * Splices the other paragraph's text in at offset, so "abcd" merged with "XY" at 2 becomes
     * "abXYcd". Both must hold text, and the other paragraph stays in the list.
     */
    public void mergeAt(KParagraph newParagraph, int offset) {
        if (isAtEnd(offset)) {
            this.content.getTextParagraph().append(newParagraph.content.getTextParagraph());
        } else {
            KTextParagraph[] splitArray = this.content.getTextParagraph().split(offset);
            KTextParagraph textParagraph = splitArray[0];
            textParagraph.append(newParagraph.content.getTextParagraph());
            textParagraph.append(splitArray[1]);
            this.content.setText(textParagraph);
        }
        setLayoutCache(null);
    }

    /**
     * Non-text content on either side throws before anything changes. With destroyAppended set,
     * the appended paragraph is also removed from the document list.
     */
    public void appendParagraph(KParagraph paragraph, boolean destroyAppended) {
        ParagraphContent thisContent = this.content;
        ParagraphContent content = paragraph.content;
        if (thisContent.getType() != ParagraphContent.TEXT ||
                content.getType() != ParagraphContent.TEXT) {
            throw new RuntimeException("KParagraph.append not support the combination of text and picture！");
        }
        thisContent.getTextParagraph().append(content.getTextParagraph());
        setLayoutCache(null);
        if (destroyAppended) {
            List<KParagraph> paragraphs = document.getParagraphs();
            paragraphs.remove(paragraph);
        }
    }

    /**
     * Note: 写出段落并复制资源
     */
    void copyResources(NoteFiles.WriteContext ctx) throws IOException {
        // The prefix is always written first. For a picture or block, the referenced file is then
        // copied from the note's base folder to ctx.path under the same relative path.
        this.property.writeTo(ctx.stream);
        if (this.content.getType() == ParagraphContent.PICTURE) {
            ImageInfo picture = this.content.getPicture();
            picture.writeTo(ctx.stream);
            // 拷贝资源
            copyPictureResource(ctx, picture);
        } else if (this.content.getType() == ParagraphContent.BLOCK) {
            AudioTag block = this.content.getBlock();
            block.write(ctx.stream);
            copyBlockResource(ctx, block);
        } else {
            KTextParagraph textParagraph = this.content.getTextParagraph();
            textParagraph.writeTo(ctx.stream);
        }
    }

    /**
     * Picture and block content counts as one unit at position 0, so it is written and copied only
     * when start is 0 or below. The prefix is written in every case.
     */
    void copyResourcesRange(NoteFiles.WriteContext ctx, int start, int end) throws IOException {
        this.property.writeTo(ctx.stream);
        if (this.content.getType() == ParagraphContent.PICTURE) {
            if (start < 1) {
                ImageInfo picture = this.content.getPicture();
                picture.writeTo(ctx.stream);
                // 拷贝资源
                copyPictureResource(ctx, picture);
            }
        } else if (this.content.getType() == ParagraphContent.BLOCK) {
            if (start < 1) {
                AudioTag block = this.content.getBlock();
                block.write(ctx.stream);
                copyBlockResource(ctx, block);
            }
        } else {
            KTextParagraph textParagraph = this.content.getTextParagraph();
            textParagraph.writeRange(ctx.stream, start, end);
        }
    }

    /**
     * Note: 块拷贝
     */
    void copyBlockResource(NoteFiles.WriteContext ctx, AudioTag block) throws IOException {
        // Both ends go through resolveInside, so a path whose canonical form leaves either folder
        // throws IOException before any copy.
        File src = resolveInside(document.getBaseDir() + "/", block.getPath());
        File dst = resolveInside(ctx.path + "/", block.getPath());
        FileUtils.copyFile(src, dst);
    }

    /**
     * Note: 图片拷贝
     */
    void copyPictureResource(NoteFiles.WriteContext ctx, ImageInfo picture) throws IOException {
        File src = resolveInside(document.getBaseDir() + "/", picture.getPath());
        File dst = resolveInside(ctx.path + "/", picture.getPath());
        FileUtils.copyFile(src, dst);
    }

    /**
     * Compares canonical forms, so base "notes/" with "../x.png" resolves outside notes and
     * throws. The File returned is the one built from the plain strings, not the canonical one.
     */
    private static File resolveInside(String basePrefix, String relativePath) throws IOException {
        File target = new File(basePrefix + relativePath);
        File base = new File(basePrefix).getCanonicalFile();
        if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("Resource path is outside of the note folder: " + relativePath);
        }
        return target;
    }

    void writeTo(BufferedOutputStream sink) throws IOException {
        this.property.writeTo(sink);
        this.content.writeTo(sink);
    }

    /**
     * The cache is dropped before the insert, so the paragraph counts as dirty even if the text
     * insert then fails.
     */
    public void insertText(CharSequence text, int position) {
        if (this.content.getType() != ParagraphContent.TEXT) {
            throw new RuntimeException("not support insert text in Picture paragraph!");
        }
        setLayoutCache(null);
        this.content.getTextParagraph().insertText(text.toString(), position);
    }

    /**
     * Returns true after splitting into this paragraph and a new one after it. It returns false
     * only for a picture at offset 0: an empty paragraph is inserted before the picture and the
     * selection moves into it, after any copied leading spaces.
     */
    public boolean splitAt(int offset, boolean cloneProperty) {
        if (isAtEnd(offset)) {
            insertParagraphAfter(cloneProperty);
            return true;
        } else if (isPictureAt(offset)) {
            KParagraph secondParagraph = insertParagraphBefore(cloneProperty);
            List<KParagraph> paragraphs = document.getParagraphs();
            int index = paragraphs.indexOf(secondParagraph);
            // fix selection
            NoteEditor selection = document.getSelection();
            selection.setSelection(index, secondParagraph.getLeadingWhitespace().length());
            return false;
        } else {
            // The tail replaces the empty text that insertParagraphAfter created. With
            // cloneProperty on a NORMAL paragraph, the leading spaces are prepended, so "  abc"
            // split at 3 gives "  a" and "  bc". A heading's tail becomes NORMAL.
            KTextParagraph[] splitArray = this.content.getTextParagraph().split(offset);
            KTextParagraph firstParagraph = splitArray[0];
            this.content.setText(firstParagraph);
            KParagraph secondParagraph = insertParagraphAfter(false);
            if (cloneProperty && getProperty().getTypeId() == ParagraphProperty.NORMAL) {
                splitArray[1].insertText(getLeadingWhitespace(), 0);
            }
            secondParagraph.content.setText(splitArray[1]);
            return true;
        }
    }

    /**
     * Mirrors insertParagraphBefore but uses the index after this paragraph, with the same
     * whitespace and type rules.
     */
    public KParagraph insertParagraphAfter(boolean cloneNestedProperty) {
        List<KParagraph> paragraphs = document.getParagraphs();
        int index = paragraphs.indexOf(this) + 1;
        int typeId = getProperty().getTypeId();
        String leadingWhitespace = cloneNestedProperty && typeId == ParagraphProperty.NORMAL ? this.getLeadingWhitespace() : "";
        KParagraph newParagraph = new KParagraph(document, leadingWhitespace);
        paragraphs.add(index, newParagraph);
        if (typeId != ParagraphProperty.HEADING_1 && typeId != ParagraphProperty.HEADING_2) {
            newParagraph.getProperty().setType(typeId, true);
        } else {
            newParagraph.getProperty().setType(ParagraphProperty.NORMAL, true);
        }
        return newParagraph;
    }


    public final ParagraphContent getContent() {
        return this.content;
    }

    public String getText(int start, int end) {
        return this.content.substringText(start, end);
    }

    public boolean isPictureAt(int offset) {
        return this.content.getType() == ParagraphContent.PICTURE && offset == 0;
    }

    public String getText() {
        return this.content.getText();
    }

    /**
     * Text is at its end once offset reaches the text length. A picture asks the editor and counts
     * as at its end when the selection end's span index is 1. A block always counts as at its end.
     */
    public boolean isAtEnd(int offset) {
        if (this.content.getType() == ParagraphContent.TEXT) {
            return offset >= this.content.getTextParagraph().getText().length();
        } else {
            if (this.content.getType() == ParagraphContent.PICTURE) {
                NoteEditor selection = document.getSelection();
                return selection.getSelectionEnd().getSpanIndex() == 1;
            } else {
                return true;
            }
        }
    }

    @Override
    protected Object clone() {
        KParagraph paragraph = null;
        try {
            paragraph = (KParagraph) super.clone();
            paragraph.property = (ParagraphProperty) this.property.cloneFor(paragraph);
            paragraph.content = (ParagraphContent) this.content.copyFor(paragraph);
            // 避免在克隆的段落中缓存源、布局和脏信息。
            paragraph.layoutCache = null;
            paragraph.source = null;
            paragraph.dirty = false;
            // 在当前段落中缓存源。
            this.source = paragraph;
            this.dirty = false;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return paragraph;
    }

    /**
     * Counts only the ASCII space and the U+3000 ideographic space. A tab ends the count, and
     * non-text content gives an empty string.
     */
    public String getLeadingWhitespace() {
        if (this.getContent().getType() == ParagraphContent.TEXT) {
            String s = this.getContent().getTextParagraph().getText();
            int leadLength = 0;
            int i = 0;
            int length = s.length();
            while (i < length) {
                char ch = s.charAt(i);
                if (ch == ' ' || ch == 0x3000) {
                    ++leadLength;
                    i++;
                } else {
                    break;
                }
            }
            return s.substring(0, leadLength);
        }
        return "";
    }

    /**
     * Note: 返回runtime缓存
     */
    public Object getLayoutCache() {
        return this.layoutCache;
    }

    public int getLength() {
        return this.content.getLength();
    }

    public NoteCore getDocument() {
        return this.document;
    }


    public ParagraphProperty getProperty() {
        return this.property;
    }

    public String getPlainText() {
        return this.content.getRawText();
    }

    public boolean hasNonEmptyText() {
        return this.content.hasContent();
    }

    public boolean isTextOnly() {
        return this.content.isTextNotEmpty();
    }

    // Note: 是否为普通类型的空文本段落
    public boolean isEmptyParagraph() {
        if (this.property.getTypeId() != ParagraphProperty.NORMAL) {
            return false;
        }
        return this.content.isEmptyText();
    }

    public boolean isDirty() {
        return dirty;
    }

    // Note: 是否为容器
    public boolean isContainer() {
        return false;
    }

    // Note: 创建克隆对象
    protected KParagraph cloneAsChild() {
        // The link points the other way here: the copy's source is this paragraph, and this
        // paragraph drops its own source, so the next snapshot clones it again.
        KParagraph newParagraph = null;
        try {
            newParagraph = (KParagraph) super.clone();
            newParagraph.property = (ParagraphProperty) this.property.cloneFor(newParagraph);
            newParagraph.content = (ParagraphContent) this.content.copyFor(newParagraph);
            // 克隆体以当前段落为快照源。
            newParagraph.source = this;
            newParagraph.dirty = false;
            // 当前段落不再持有快照源。
            this.source = null;
            this.dirty = false;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newParagraph;
    }

    // Note: 更新编号
    public void updateNumbering() {
        this.property.renumberOrderedList();
    }

    @Override
    public String toString() {
        // The prefix and content are joined by one space, even when the prefix is empty, as it is
        // for NORMAL.
        return property.toString() + " " + content.toString();
    }
}
