/*
 * Receives a note read by id and picks the next step: a note whose status code is 0 is opened
 * through the service, while any other status refreshes the list widgets instead.
 */
package cn.norvavio.note;

import cn.norvavio.note.appwidget.list_widget.ListAppWidgetProvider;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class NoteLoadCallback extends NoteServiceClient.ClientCallbackAdapter<Note> {
    final StartActivity activity;
    final String noteId;
    final String groupId;
    final String groupName;

    NoteLoadCallback(StartActivity activity, String id, String gid, String gName) {
        this.activity = activity;
        this.noteId = id;
        this.groupId = gid;
        this.groupName = gName;
    }

    @Override
    public void onDeliverData(Note data) {
        if (data.getStatus().getCode() == 0) {
            // Passes itself along so the open callback can later reach the activity and the ids.
            NoteServiceClient.getInstance().openNote(noteId, new NoteOpenCallback(this));
        } else {
            // Refresh the list widgets instead of opening the note
            ListAppWidgetProvider.updateAll(activity);
        }
    }
}
