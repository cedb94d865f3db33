/*
 * Receives the result of opening a note and keeps the tapped row, the note and the listener, which
 * leads back to the activity. It does no UI work itself. Each outcome is posted to EventCenter as
 * a Runnable that reads these fields later.
 */
package cn.norvavio.note.search;

import android.view.View;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class OpenNoteCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
    final ItemClickListener listener;
    final View view;
    final Note note;

    OpenNoteCallback(ItemClickListener listener, View view, Note note) {
        this.listener = listener;
        this.view = view;
        this.note = note;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // The error code is passed along so that ShowOpenErrorRunnable can decide whether to show
        // a message.
        EventCenter.getInstance().post(new ShowOpenErrorRunnable(this, errorCode));
    }

    @Override
    public void onSuccess() {
        EventCenter.getInstance().post(new OpenNoteRunnable(this));
    }
}
