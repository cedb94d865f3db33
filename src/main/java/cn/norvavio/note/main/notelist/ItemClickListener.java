/*
 * Turns a tap on a note row into either a selection toggle or an open request. Null items are
 * ignored. In selection mode the tap only flips that row. Otherwise the view stays unclickable
 * until OpenNoteCallback reports back, so repeated taps cannot start a second open.
 */
package cn.norvavio.note.main.notelist;

import android.view.View;

import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;

class ItemClickListener implements LoadMoreListAdapter.OnItemClickListener {
    final NoteListFragment fragment;


    ItemClickListener(NoteListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View v, int position) {
            Note note = fragment.adapter.getItem(position);
            if (note == null) {
                return;
            }

        if (fragment.adapter.isSelectionMode()) {
                fragment.adapter.toggleSelection(position);
                return;
            }

            NoteInfo noteInfo = note.getInfo();
            v.setClickable(false);
            fragment.serviceClient.openNote(noteInfo.getId(), new OpenNoteCallback(this, v, note));
        }
    }
