/*
 * Ordered-list prefix. Renumbering sets its display number, but the written prefix is always "0.
 * ".
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class OrderedListType extends ParagraphType {

    /**
     * Matches one or more zeros, a dot and a space, so "00. " has length 4.
     */
    public final static Pattern ORDERED_PATTERN = Pattern.compile("((0+)\\. )");
    private int number;

    public OrderedListType() {
        this.number = 1;
    }

    @Override
    public int getTypeId() {
        return ParagraphProperty.ORDERED_LIST;
    }

    @Override
    void writeTo(BufferedOutputStream sink) throws IOException {
        sink.write("0. ".getBytes());
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number + ".";
    }
}
