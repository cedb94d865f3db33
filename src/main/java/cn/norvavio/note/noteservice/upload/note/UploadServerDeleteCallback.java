/*
 * Supplies the token and the notes whose deletion must reach the server, and receives each success
 * or error code.
 */
package cn.norvavio.note.noteservice.upload.note;

import cn.norvavio.note.model.NoteDeleteBean;

import java.util.List;

public interface UploadServerDeleteCallback {
    String getToken();
    List<NoteDeleteBean> getNeedUploadDeleteNoteIds();
    void onUploadDeleteSuccess(NoteDeleteBean noteId);
    void onUploadDeleteError(NoteDeleteBean noteId, int errCode);
}
