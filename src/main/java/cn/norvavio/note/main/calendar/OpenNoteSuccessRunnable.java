/*
 * Re-enables the clicked row and opens the editor with request code 102, which
 * CalendarFragment.onActivityResult handles.
 */
package cn.norvavio.note.main.calendar;

import cn.norvavio.note.edit.EditNoteActivity;

class OpenNoteSuccessRunnable implements Runnable {
    final OpenNoteCallback callback;
    OpenNoteSuccessRunnable(OpenNoteCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.view.setClickable(true);
        EditNoteActivity.startEditNoteFromFragment(callback.listener.fragment, callback.note, 102);
    }
}
