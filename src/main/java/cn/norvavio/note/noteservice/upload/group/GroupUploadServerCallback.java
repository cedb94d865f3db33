/*
 * Supplies the token and pending groups for a pass, and receives each group whose upload or
 * deletion the server accepted.
 */
package cn.norvavio.note.noteservice.upload.group;

import cn.norvavio.note.model.NoteGroup;

import java.util.List;

public interface GroupUploadServerCallback {
    String getToken();

    List<NoteGroup> getNeedUploadGroups();

    void onUploadGroupSuccess(NoteGroup group);

    void onDeleteGroupSuccess(NoteGroup group);
}
