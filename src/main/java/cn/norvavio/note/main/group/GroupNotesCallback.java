/*
 * Forwards the notes read for the default group to the fragment's deliverNotes, along with the
 * user id and name held by the creating GroupUsersCallback.
 */
package cn.norvavio.note.main.group;

import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.List;

class GroupNotesCallback extends NoteServiceClient.ClientCallbackAdapter<List<Note>> {
    final GroupUsersCallback outer;

    GroupNotesCallback(GroupUsersCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onDeliverData(List<Note> notes) {
        outer.fragment.deliverNotes(outer.userId, outer.userName, notes);
    }
}
