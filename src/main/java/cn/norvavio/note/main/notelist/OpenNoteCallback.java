/*
 * Carries the tapped view and note from ItemClickListener through the openNote request. Both
 * outcomes are posted through EventCenter: failure goes to OpenNoteFailRunnable with the error
 * code, and success goes to OpenNoteSuccessRunnable. Each one makes the view clickable again.
 */
package cn.norvavio.note.main.notelist;

import android.view.View;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class OpenNoteCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
    final ItemClickListener listener;
    final View view;
    final Note note;


    OpenNoteCallback(ItemClickListener listener, View v, Note note) {
        this.listener = listener;
        this.view = v;
        this.note = note;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        EventCenter.getInstance().post(new OpenNoteFailRunnable(this, errorCode));
    }

    @Override
    public void onSuccess() {
        EventCenter.getInstance().post(new OpenNoteSuccessRunnable(this));
    }
}
