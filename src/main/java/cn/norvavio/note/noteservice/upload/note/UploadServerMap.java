/*
 * Pairs a Bookmark with a payload t. The uploaders shown here read only t.
 */
package cn.norvavio.note.noteservice.upload.note;

import cn.norvavio.note.model.Bookmark;

public class UploadServerMap<T> {
    public Bookmark noteUploadBean;
    public T t;

    public UploadServerMap(Bookmark b, T i) {
        this.noteUploadBean = b;
        t = i;
    }
}
