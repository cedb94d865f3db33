/*
 * Turns a tap on a search result row into a request to open that note through the note service.
 * The outcome arrives in an OpenNoteCallback, which carries this listener, the tapped view and the
 * note.
 */
package cn.norvavio.note.search;

import android.view.View;

import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.model.Note;

class ItemClickListener implements LoadMoreListAdapter.OnItemLongClickListener {
    final SearchActivity activity;
    ItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Blocks further taps on this row while the open request is pending. OpenNoteRunnable or
        // ShowOpenErrorRunnable sets it clickable again.
        view.setClickable(false);
        // The position is already a data index, because ResultViewHolder subtracts the header
        // count before calling here.
        SearchResult result = (SearchResult) activity.adapter.getItem(position);
        final Note note = result.getNote();
        activity.noteServiceClient.openNote(note.getInfo().getId()
                , new OpenNoteCallback(this,view,note));

    }
}
