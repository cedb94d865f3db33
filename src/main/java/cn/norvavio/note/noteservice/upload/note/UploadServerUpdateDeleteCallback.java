/*
 * Contract for a deletion uploader working on Label and Note pairs: it supplies the online user
 * and the pending pairs, and receives each success or error code.
 */
package cn.norvavio.note.noteservice.upload.note;

import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.UserInfo;

import java.util.List;

public interface UploadServerUpdateDeleteCallback {
    UserInfo getOnlineUser();
    List<UploadServerDeleteMap<Note>> getNeedUploadDeleteNoteIds();
    void onUploadDeleteSuccess(UploadServerDeleteMap<Note> noteId);
    void onUploadDeleteError(UploadServerDeleteMap<Note> noteId, int errCode);
}
