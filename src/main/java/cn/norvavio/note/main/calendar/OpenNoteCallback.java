/*
 * Carries the clicked view and note through an openNote request. It turns the outcome into an
 * OpenNoteSuccessRunnable or an OpenNoteFailRunnable posted to EventCenter, and both re-enable the
 * view that RemindItemClickListener disabled.
 */
package cn.norvavio.note.main.calendar;

import android.view.View;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class OpenNoteCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
    final RemindItemClickListener listener;
    final View view;
    final Note note;

    OpenNoteCallback(RemindItemClickListener listener, View view, Note note) {
        this.listener = listener;
        this.view = view;
        this.note = note;
    }
    @Override
    public void onError(int errorCode, String message) {
        EventCenter.getInstance().post(new OpenNoteFailRunnable(this, errorCode));
    }

    @Override
    public void onSuccess() {
        EventCenter.getInstance().post(new OpenNoteSuccessRunnable(this));
    }
}
