/*
 * Third-level heading prefix that reports the HEADING_2 id, not HEADING_1.
 */
package cn.norvavio.note.core;

public class Heading3Type extends HeadingType {
    public Heading3Type() {
        super(3);
    }

    @Override
    public int getTypeId() {
        return ParagraphProperty.HEADING_2;
    }
}
