/*
 * Reloads the fragment's reminder list once a setRemind request succeeds, so the changed status
 * shows.
 */
package cn.norvavio.note.main.calendar;

import cn.norvavio.note.noteservice.controller.NoteServiceClient;

class SetRemindCallback  extends NoteServiceClient.ClientCallbackAdapter<Void>{
    final RemindItemClickListener listener;
    SetRemindCallback(RemindItemClickListener listener){
        this.listener = listener;
    }
    @Override
    public void onSuccess() {
        listener.fragment.refresh();
    }
}
