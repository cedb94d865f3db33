/*
 * Generic contract between a note uploader and its owner: the online user, the pending items, and
 * per-item success, server-error or local I/O outcomes.
 */
package cn.norvavio.note.noteservice.upload.note;

import cn.norvavio.note.model.UserInfo;

import java.util.List;

public interface UploadServerCallback<T> {
    UserInfo getOnlineUser();
    List<T> getNeedUploadNotes();
    void onUploadSuccess(T t);
    void onUploadError(T t, int errCode);
    void onUploadIOError(T t);
}
