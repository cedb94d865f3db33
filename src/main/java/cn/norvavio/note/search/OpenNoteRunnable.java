/*
 * Runs the success path: it makes the tapped row clickable again and launches the editor for the
 * note with request code 102.
 */
package cn.norvavio.note.search;

import cn.norvavio.note.edit.EditNoteActivity;

class OpenNoteRunnable implements Runnable {
    final OpenNoteCallback callback;
    OpenNoteRunnable(OpenNoteCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.view.setClickable(true);
        // SearchActivity.onActivityResult checks only the result code, not this request code.
        EditNoteActivity.startEditNote(callback.listener.activity
                , callback.note, 102);
    }
}
