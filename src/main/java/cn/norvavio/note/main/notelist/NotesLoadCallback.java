/*
 * Receives the signed-in user's notes from readNotes, requests missing attachment files with the
 * stored token and sorts the list. It then posts a NotesLoadRunnable through EventCenter, so the
 * adapter update and the following sync run there rather than in this callback.
 */
package cn.norvavio.note.main.notelist;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.List;

class NotesLoadCallback extends NoteServiceClient.ClientCallbackAdapter<List<Note>> {
    final NoteListFragment fragment;
    final String token;
    final String userId;

    NotesLoadCallback(NoteListFragment fragment, String token, String userId) {
        this.fragment = fragment;
        this.token = token;
        this.userId = userId;
    }

    @Override
    public void onDeliverData(final List<Note> notes) {
        fragment.syncAttachments(token, notes);
        fragment.sorter.sortNotes(notes);
        EventCenter.getInstance().post(new NotesLoadRunnable(this, notes));
    }
}
