/*
 * A single shared paragraph type with id 5 that writes a "* " prefix when saved and shows as a
 * bullet sign in its string form.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class BulletMark extends ParagraphType {

    public static final BulletMark INSTANCE = new BulletMark();

    private BulletMark() {
    }

    @Override
    public int getTypeId() {
        return 5;
    }

    @Override
    void writeTo(BufferedOutputStream outFile) throws IOException {
        outFile.write("* ".getBytes());
    }

    @Override
    public String toString() {
        return "•";
    }
}
