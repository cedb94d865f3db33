/*
 * Re-enables the tapped row and opens the editor for the note from the list fragment with request
 * code 102, which onActivityResult handles.
 */
package cn.norvavio.note.main.notelist;

import cn.norvavio.note.edit.EditNoteActivity;

class OpenNoteSuccessRunnable implements Runnable {
    final OpenNoteCallback callback;

    OpenNoteSuccessRunnable(OpenNoteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.view.setClickable(true);
        EditNoteActivity.startEditNoteFromFragment(callback.listener.fragment, callback.note,
                102);
    }
}
