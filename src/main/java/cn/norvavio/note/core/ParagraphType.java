/*
 * Base of the paragraph prefix types. Each reports a ParagraphProperty id and writes its prefix,
 * and clone is the plain field copy that ParagraphProperty.cloneFor uses.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

// Note: Abstract Paragraph Type
public abstract class ParagraphType implements Cloneable {

    public static boolean isListType(int typeId) {
        return typeId == ParagraphProperty.TODO
                || typeId == ParagraphProperty.ORDERED_LIST
                || typeId == ParagraphProperty.UNORDERED_LIST;
    }

    public abstract int getTypeId();

    abstract void writeTo(BufferedOutputStream sink) throws IOException;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
