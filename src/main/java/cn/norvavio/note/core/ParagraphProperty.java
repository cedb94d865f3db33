/*
 * Owns a paragraph's prefix type and keeps the text runs and ordered-list numbers in line with it.
 * parsePrefix reads a type from the start of a line and returns its length. setType switches types
 * by id, toggles run flag 1 for headings, drops the layout cache for text and renumbers.
 * Renumbering rewrites neighbouring paragraphs in the shared document list.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 段落属性：保存段落的前缀类型（标题、待办、有序/无序列表等），
 * 负责解析与写出前缀，并维护有序列表的编号。
 */
public class ParagraphProperty implements Cloneable {

    /**
     * In setType, HEADING_1 builds a level-2 HeadingType and HEADING_2 builds a Heading3Type.
     */
    public static final int NORMAL = 0;
    public static final int HEADING_1 = 1;
    public static final int HEADING_2 = 2;
    public static final int TODO = 3;
    public static final int ORDERED_LIST = 4;
    public static final int UNORDERED_LIST = 5;

    private ParagraphType type;
    private KParagraph owner;

    public ParagraphProperty(KParagraph paragraph) {
        this.type = NormalType.INSTANCE;
        this.owner = paragraph;
    }

    /**
     * Sets the flags to 1 on every run for a heading id and to 0 otherwise. Picture and block
     * paragraphs have no runs and are skipped.
     */
    private void setRunMode(int typeId) {
        if (owner.getContent().getType() == ParagraphContent.PICTURE) {
            return;
        }
        if (owner.getContent().getType() == ParagraphContent.BLOCK) {
            return;
        }
        boolean monoSpace = typeId == ParagraphProperty.HEADING_1 || typeId == ParagraphProperty.HEADING_2;
        KTextParagraph para = owner.getContent().getTextParagraph();
        int n = para.runCount();
        for (int i = 0; i < n; ++i) {
            StyledText text = para.runAt(i);
            text.setFlags(monoSpace ? 1 : 0);
        }
    }

    /**
     * Unlike setRunMode, this calls setFlag(1) on each run instead of replacing the flags, and
     * clearHeadingFlag undoes it the same way.
     */
    private void applyHeadingFlag() {
        if (owner.getContent().getType() == ParagraphContent.PICTURE) {
            return;
        }
        if (owner.getContent().getType() == ParagraphContent.BLOCK) {
            return;
        }
        KTextParagraph para = owner.getContent().getTextParagraph();
        int n = para.runCount();
        for (int i = 0; i < n; ++i) {
            StyledText text = para.runAt(i);
            text.setFlag(1);
        }
    }

    private void clearHeadingFlag() {
        if (owner.getContent().getType() == ParagraphContent.PICTURE) {
            return;
        }
        if (owner.getContent().getType() == ParagraphContent.BLOCK) {
            return;
        }
        KTextParagraph para = owner.getContent().getTextParagraph();
        int n = para.runCount();
        for (int i = 0; i < n; ++i) {
            StyledText text = para.runAt(i);
            text.clearFlag(1);
        }
    }

    /**
     * Returns the prefix length consumed, or 0 with the type unchanged when nothing matches;
     * "#tag" with no space gives 0. For example, "### x" gives a Heading3Type and 4, and "- [x] y"
     * gives a checked task and 6.
     */
    public int parsePrefix(String line) {
        if (line.startsWith("#")) {
            if (line.startsWith("###### ")) {
                this.type = new HeadingType(6);
                return 7;
            } else if (line.startsWith("##### ")) {
                this.type = new HeadingType(5);
                return 6;
            } else if (line.startsWith("#### ")) {
                this.type = new HeadingType(4);
                return 5;
            } else if (line.startsWith("### ")) {
                this.type = new Heading3Type();
                return 4;
            } else if (line.startsWith("## ")) {
                this.type = new HeadingType(2);
                return 3;
            } else if (line.startsWith("# ")) {
                this.type = new HeadingType(1);
                return 2;
            }
        }
        if (line.startsWith("- [ ] ")) {
            this.type = new TaskType(false);
            return 6;
        } else if (line.startsWith("- [x] ")) {
            this.type = new TaskType(true);
            return 6;
        } else if (line.startsWith("* ")) {
            this.type = BulletMark.INSTANCE;
            return 2;
        } else {
            Matcher matcher = OrderedListType.ORDERED_PATTERN.matcher(line);
            // lookingAt anchors only at the start, so "0. a" gives 3 and "00. a" gives 4.
            if (matcher.lookingAt()) {
                this.type = new OrderedListType();
                renumberOrderedList();
                return matcher.group(1).length();
            } else {
                return 0;
            }
        }
    }

    public ParagraphType getType() {
        return type;
    }

    /**
     * Points the owner at the new paragraph and gives it its own type object, so a number or
     * checked state set on one copy stays off the other.
     */
    protected Object cloneFor(KParagraph newParagraph) throws CloneNotSupportedException {
        ParagraphProperty newProperty = (ParagraphProperty) super.clone();
        newProperty.owner = newParagraph;
        newProperty.type = (ParagraphType) this.type.clone();
        return newProperty;
    }

    /**
     * With the same id, the type object and its checked state or number are kept, and only the run
     * flags are reapplied when monoSpace is set. With a new id, heading flags are cleared, then a
     * fresh type is built. An unknown id throws. The cache is dropped only for text, and
     * renumbering always runs.
     */
    public void setType(int typeId, boolean monoSpace) {
        int oldTypeId = getTypeId();
        if (oldTypeId == typeId) {
            if (monoSpace) {
                setRunMode(typeId);
            }
        } else {
            if (oldTypeId == HEADING_2 || oldTypeId == HEADING_1) {
                clearHeadingFlag();
            }
            if (typeId == TODO) {
                this.type = new TaskType(false);
            } else if (typeId == UNORDERED_LIST) {
                this.type = BulletMark.INSTANCE;
            } else if (typeId == ORDERED_LIST) {
                this.type = new OrderedListType();
            } else if (typeId == HEADING_2) {
                this.type = new Heading3Type();
                applyHeadingFlag();
            } else if (typeId == HEADING_1) {
                this.type = new HeadingType(2);
                applyHeadingFlag();
            } else if (typeId == NORMAL) {
                this.type = NormalType.INSTANCE;
            } else {
                throw new RuntimeException("KParagraph property type Error");
            }
        }
        if (owner.getContent().getType() == ParagraphContent.TEXT) {
            owner.setLayoutCache(null);
        }
        renumberOrderedList();
    }

    void writeTo(BufferedOutputStream sink) throws IOException {
        if (type != null) {
            this.type.writeTo(sink);
        }
    }

    public int getTypeId() {
        return type.getTypeId();
    }

    /**
     * 更新有序列表的顺序
     */
    public void renumberOrderedList() {
        // Does nothing when the owner is not in its document's list. Otherwise it walks to the end
        // of the list, numbering ordered paragraphs in sequence and restarting after any other
        // text paragraph. Pictures and blocks are skipped and don't break a run.
        List<KParagraph> paragraphs = owner.document.getParagraphs();
        int paraIndex = paragraphs.indexOf(owner);
        if (paraIndex == -1) {
            return;
        }
        int paraCount = paragraphs.size();
        int nextNumber;
        if (getTypeId() == ORDERED_LIST) {
            paragraphs.get(0).isContainer();
            // 当前段落是有序列表，检查上一个文本段落
            int i = paraIndex;
            int nextParent = 0;
            // Looks back only to the nearest text paragraph: an ordered one continues its number,
            // anything else starts at 1. For example, ordered 3, then a picture, then this
            // paragraph gives 4.
            while (--i >= 0) {
                KParagraph para = paragraphs.get(i);
                if (para.getContent().getType() == ParagraphContent.PICTURE || para.getContent().getType() == ParagraphContent.BLOCK) {
                    continue;
                }
                ParagraphProperty property = para.getProperty();
                if (property.getTypeId() == ORDERED_LIST) {
                    OrderedListType type = (OrderedListType) property.getType();
                    nextParent = type.getNumber();
                }
                break;
            }
            // 重新设定当前有序列表的编号
            OrderedListType type = (OrderedListType) this.type;
            nextNumber = nextParent + 1;
            nextParent = nextNumber;
            type.setNumber(nextNumber);
            // 重排序后续有序列表段落，遇到非列表段落时编号从 1 重新开始
            ++paraIndex;
            while (paraIndex < paraCount) {
                KParagraph para = paragraphs.get(paraIndex);
                if (para.getContent().getType() == ParagraphContent.PICTURE || para.getContent().getType() == ParagraphContent.BLOCK) {
                    ++paraIndex;
                    continue;
                }
                ParagraphProperty property = para.getProperty();
                if (property.getTypeId() == ORDERED_LIST) {
                    type = (OrderedListType) property.getType();
                    type.setNumber(++nextParent);
                } else {
                    // Resetting to 0 makes the next ordered paragraph 1. For example, after this
                    // one as 4, the sequence ordered, normal, ordered becomes 5, unchanged, 1.
                    nextParent = 0;
                }
                ++paraIndex;
            }
        } else {
            // 当前段落不是有序列表，重排序后续段落，遇到非列表段落时编号从 1 重新开始
            nextNumber = 1;
            ++paraIndex;
            while (paraIndex < paraCount) {
                KParagraph para = paragraphs.get(paraIndex);
                if (para.getContent().getType() == ParagraphContent.PICTURE || para.getContent().getType() == ParagraphContent.BLOCK) {
                    ++paraIndex;
                    continue;
                }
                ParagraphProperty property = para.getProperty();
                if (property.getTypeId() == ORDERED_LIST) {
                    OrderedListType type = (OrderedListType) property.getType();
                    type.setNumber(nextNumber++);
                } else {
                    nextNumber = 1;
                }
                ++paraIndex;
            }
        }
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
