/*
 * Holds one of a picture, a block or styled text, and derives the kind from which field is set,
 * checking picture, then block, then text. Every setter drops the owner's layout cache, and
 * clearing a picture or block puts an empty text paragraph in its place.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * 段落内容：文本、图片或块三者之一。
 * 图片或块段落不支持插入文本。
 */
public class ParagraphContent implements Cloneable {

    /**
     * Kind codes that getType returns and that the paragraph classes compare against.
     */
    public static final int TEXT = 0;
    public static final int PICTURE = 1;
    public static final int BLOCK = 2;
    // Note: 图片或块段落时为 null
    private KTextParagraph text;
    private ImageInfo picture;
    private AudioTag block;
    private KParagraph owner;


    public ParagraphContent(KParagraph paragraph) {
        this.owner = paragraph;
    }

    /**
     * Tries the picture form, then the block form, and only then parses the line as text markup.
     * The first two return the full length, while text returns what appendMarkup reports.
     */
    public int parseContent(String text) {
        this.picture = ImageInfo.parse(text);
        if (this.picture != null) {
            return text.length();
        }
        this.block = AudioTag.parse(text);
        if (this.block != null) {
            return text.length();
        }
        this.text = new KTextParagraph();
        return this.text.appendMarkup(text);
    }

    public final AudioTag getBlock() {
        return this.block;
    }

    public StyledText getRun(int position) {
        return this.text.runAt(position);
    }

    /**
     * Starts from a field copy, then replaces the active content with its own clone and points the
     * owner at the new paragraph.
     */
    protected Object copyFor(KParagraph newParagraph) throws CloneNotSupportedException {
        ParagraphContent newContent = (ParagraphContent) super.clone();
        newContent.owner = newParagraph;
        if (getType() == TEXT) {
            newContent.text = (KTextParagraph) this.text.clone();
            newContent.picture = null;
        } else if (getType() == PICTURE) {
            newContent.picture = (ImageInfo) this.picture.clone();
            newContent.text = null;
        } else if (getType() == BLOCK) {
            newContent.block = (AudioTag) this.block.clone();
            newContent.text = null;
        }
        return newContent;
    }

    /**
     * Non-text content gives an empty string. For text, start and end follow String.substring and
     * must lie within the text.
     */
    public String substringText(int start, int end) {
        String text = "";
        if (getType() == TEXT) {
            text = getTextParagraph().getText().substring(start, end);
        }
        return text;
    }

    /**
     * Also drops the owner's layout cache, which marks the owner dirty.
     */
    public void setText(KTextParagraph text) {
        this.text = text;
        this.owner.setLayoutCache(null);
    }


    /**
     * Null swaps in an empty text paragraph. A non-null block removes the text, which makes the
     * content a block unless a picture is set.
     */
    public void setBlock(AudioTag block) {
        this.block = block;
        if (block == null) {
            this.text = new KTextParagraph();
            this.text.appendText("");
        } else {
            this.text = null;
        }
        this.owner.setLayoutCache(null);
    }

    public void setPicture(ImageInfo picture) {
        this.picture = picture;
        if (picture == null) {
            this.text = new KTextParagraph();
            this.text.appendText("");
        } else {
            this.text = null;
        }
        this.owner.setLayoutCache(null);
    }

    /**
     * Writes whichever content is set, checking picture, then block, then text. With none set,
     * nothing is written.
     */
    void writeTo(BufferedOutputStream sink) throws IOException {
        if (picture != null) {
            picture.writeTo(sink);
        } else if (block != null) {
            block.write(sink);
        } else if (text != null) {
            text.writeTo(sink);
        }
    }

    public String getText() {
        if (getType() == ParagraphContent.TEXT) {
            return getTextParagraph().getText();
        } else if (getType() == ParagraphContent.BLOCK) {
            return getBlock().toString();
        } else if (getType() == ParagraphContent.PICTURE) {
            return getPicture().toString();
        }
        return "";
    }

    public int getLength() {
        if (getType() == ParagraphContent.TEXT) {
            // 文本段落长度为文本字符数
            return getTextParagraph().getText().length();
        } else {
            // 非文本段落长度计为 1
            return 1;
        }
    }

    /**
     * For example, text "ab" gives 3.
     */
    public final int getSlotCount() {
        // Note: 图片或块返回 2，文本返回文本长度加 1
        return (picture == null && block == null) ? (text.text.length() + 1) : 2;
    }

    public final ImageInfo getPicture() {
        return this.picture;
    }

    /**
     * Counts styled runs, not characters, and gives 0 when there is no text.
     */
    public int getTextLength() {
        return this.text == null ? 0 : this.text.runCount();
    }

    public final KTextParagraph getTextParagraph() {
        return this.text;
    }

    public final int getType() {
        return picture != null ? PICTURE : block != null ? BLOCK : TEXT;
    }

    public String getRawText() {
        if (getType() == TEXT) {
            return getTextParagraph().getText();
        }
        return "";
    }

    /**
     * Any picture or block counts as content here, whereas isTextNotEmpty counts only non-empty
     * text.
     */
    public boolean hasContent() {
        if (getType() == TEXT) {
            return !getTextParagraph().isEmpty();
        }
        return true;
    }

    public boolean isTextNotEmpty() {
        if (getType() == TEXT) {
            return !getTextParagraph().isEmpty();
        }
        return false;
    }

    public boolean isBlock() {
        return getType() == BLOCK;
    }

    public boolean isEmptyText() {
        if (getType() == TEXT) {
            return getTextParagraph().isEmpty();
        }
        return false;
    }

    public boolean isPicture() {
        return getType() == PICTURE;
    }

    @Override
    public String toString() {
        if (getType() == PICTURE) {
            return picture.toString();
        } else if (getType() == BLOCK) {
            return block.toString();
        }
        return text.toString();
    }
}
