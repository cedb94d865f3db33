/*
 * Applies a sorted reminder list to the fragment. In one pass it rebuilds dateMarkMap, finds where
 * to scroll, redraws the calendar, replaces the list contents, and may start a sync before
 * reporting the count.
 */
package cn.norvavio.note.main.calendar;

import app.util.DateFormats;
import cn.norvavio.note.model.Note;

import java.util.Date;
import java.util.List;

class RemindListUpdater implements Runnable {
    final ReadRemindCallback callback;
    final List notes;

    RemindListUpdater(ReadRemindCallback callback, List notes) {
        this.callback = callback;
        this.notes = notes;
    }

    @Override
    public void run() {
        String today = DateFormats.format(callback.fragment.selectedDate.getTime(), "yyyyMMdd");
        int selectedIndex = -1;
        // Cleared first so that marks for notes that no longer have reminders disappear.
        callback.fragment.dateMarkMap.clear();
        int index = 0;
        for (Note note : (List<Note>)this.notes) {
            long remindDate = note.getProperty().getRemindTime();
            String dateString = DateFormats.format(new Date(remindDate), "yyyyMMdd");
            callback.fragment.dateMarkMap.put(note.getInfo().getId(), dateString);
            // Picks the first note on or after the selected day. Because the list is sorted, later
            // matches are ignored.
            if (-1 == selectedIndex && today.compareTo(dateString) <= 0) {
                selectedIndex = index;
            }
            ++index;
        }

        // If every reminder is earlier than the selected day, the view scrolls to the last one.
        // With an empty list this gives -1.
        if (-1 == selectedIndex) {
            selectedIndex = notes.size() - 1;
        }
        callback.fragment.calendarView.refresh();
        callback.fragment.remindAdapter.replaceAll(notes);
        callback.fragment.remindRecyclerView.scrollToPositionSmooth(selectedIndex);
        // Set only by a manual refresh, so a sync runs after the local list is shown.
        if (callback.refreshing) {
            callback.fragment.startSync();
        }
        callback.fragment.reportRemindCount();
    }
}
