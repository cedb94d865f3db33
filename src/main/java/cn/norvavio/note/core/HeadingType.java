/*
 * Heading prefix. The level sets how many '#' marks are written, and every instance reports the
 * HEADING_1 id unless a subclass overrides getTypeId.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class HeadingType extends ParagraphType {

    /**
     * Levels 1 to 6 map to that many '#' marks. Any other value, including 0 or a negative, falls
     * back to a single '#'.
     */
    private int level;

    public HeadingType(int level) {
        this.level = level;
    }

    @Override
    public int getTypeId() {
        return ParagraphProperty.HEADING_1;
    }

    @Override
    void writeTo(BufferedOutputStream sink) throws IOException {
        if (level == 1) {
            sink.write("# ".getBytes());
        } else if (level == 2) {
            sink.write("## ".getBytes());
        } else if (level == 3) {
            sink.write("### ".getBytes());
        } else if (level == 4) {
            sink.write("#### ".getBytes());
        } else if (level == 5) {
            sink.write("##### ".getBytes());
        } else if (level == 6) {
            sink.write("###### ".getBytes());
        } else {
            sink.write("# ".getBytes());
        }
    }

    @Override
    public String toString() {
        if (level == 1) {
            return "# ";
        } else if (level == 2) {
            return "## ";
        } else if (level == 3) {
            return "### ";
        } else if (level == 4) {
            return "#### ";
        } else if (level == 5) {
            return "##### ";
        } else if (level == 6) {
            return "###### ";
        } else {
            return "# ";
        }
    }
}
