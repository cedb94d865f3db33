/*
 * In selection mode a tap toggles the item. Otherwise, tapping the completion icon sets the
 * reminder status to 2 and saves it, and tapping anywhere else asks the service to open the note.
 */
package cn.norvavio.note.main.calendar;

import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;

class RemindItemClickListener implements LoadMoreListAdapter.OnItemClickListener {
    final CalendarFragment fragment;
    RemindItemClickListener(CalendarFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onItemClick(View view, int position) {
        if (fragment.remindAdapter.isSelectionMode()) {
            fragment.remindAdapter.toggleSelection(position);
            return;
        }

        Note note = (Note) fragment.remindAdapter.getItem(position);
        if (note == null) {
            return;
        }

        NoteInfo info = note.getInfo();
        NoteProperty prop = note.getProperty();
        if (view.getId() != R.id.remind_complete_icon) {
            // Disabled so repeated taps cannot start a second open. OpenNoteCallback's runnables
            // enable it again.
            view.setClickable(false);
            fragment.noteService.openNote(info.getId(), new OpenNoteCallback(this , view, note));
        } else {
            prop.setRemindStatus(2);
            updateRemind(prop);
        }
    }

    /**
     * Saves the property's reminder settings. SetRemindCallback reloads the list when the save
     * succeeds.
     */
    public void updateRemind(NoteProperty prop) {
        fragment.noteService.setRemind(prop.getNoteId(), prop.getRemindTime(), prop.getRemindType(),new SetRemindCallback(this));
    }
}
