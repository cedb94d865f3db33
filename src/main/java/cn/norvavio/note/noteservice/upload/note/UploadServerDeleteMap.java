/*
 * Pairs a Label with an arbitrary payload t. Both fields are public and are set by the
 * constructor.
 */
package cn.norvavio.note.noteservice.upload.note;

import cn.norvavio.note.model.Label;

public class UploadServerDeleteMap<T> {
    public Label noteUploadBean;
    public T t;

    public UploadServerDeleteMap(Label b, T i) {
        this.noteUploadBean = b;
        t = i;
    }
}
