/*
 * Opens the editor for a note that has been read and opened successfully, taking the activity,
 * group id, group name and note id from the chain of callbacks.
 */
package cn.norvavio.note;

import cn.norvavio.note.edit.EditNoteActivity;

class EditNoteRunnable implements Runnable {
    final NoteOpenCallback noteOpenCallback ;

    EditNoteRunnable(NoteOpenCallback noteOpenCallback) {
        this.noteOpenCallback = noteOpenCallback;
    }

    @Override
    public void run() {
        EditNoteActivity.startNoteById(noteOpenCallback.loadCallback.activity,
                noteOpenCallback.loadCallback.groupId,
                noteOpenCallback.loadCallback.groupName,
                noteOpenCallback.loadCallback.noteId);
    }
}
