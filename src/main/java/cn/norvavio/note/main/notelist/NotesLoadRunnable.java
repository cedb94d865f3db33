/*
 * Finishes a signed-in load. It replaces the adapter's items with the sorted notes, starts a
 * server sync for the stored user and token, and may report the daily list statistic.
 */
package cn.norvavio.note.main.notelist;

import cn.norvavio.note.model.Note;

import java.util.List;

class NotesLoadRunnable implements Runnable {
    final NotesLoadCallback callback;
    final List notes;


    NotesLoadRunnable(NotesLoadCallback callback, List<Note> notes) {
        this.callback = callback;
        this.notes = notes;

    }

    @Override
    public void run() {
        callback.fragment.adapter.replaceAll(notes);
        callback.fragment.syncNotes(callback.userId, callback.token);
        callback.fragment.reportListStat();
    }
}
