/*
 * Task-list prefix with a checked state. It writes "- [x] " or "- [ ] ", the forms parsePrefix
 * reads back, while toString gives the short "[x]" or "[ ]".
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class TaskType extends ParagraphType {

    private boolean checked;

    public TaskType(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int getTypeId() {
        return ParagraphProperty.TODO;
    }

    @Override
    void writeTo(BufferedOutputStream sink) throws IOException {
        if (isChecked()) {
            sink.write("- [x] ".getBytes());
        } else {
            sink.write("- [ ] ".getBytes());
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return isChecked() ? "[x]" : "[ ]";
    }
}
