/*
 * Shared type for plain paragraphs with no prefix: it writes nothing, prints as an empty string
 * and reports NORMAL.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;

public class NormalType extends ParagraphType {

    public static NormalType INSTANCE = new NormalType();

    private NormalType() {
    }

    @Override
    public int getTypeId() {
        return ParagraphProperty.NORMAL;
    }

    @Override
    void writeTo(BufferedOutputStream sink) {
    }

    @Override
    public String toString() {
        return "";
    }
}
