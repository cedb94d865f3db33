/*
 * Receives the reminder notes and sorts them in place by ascending remind time. It then posts a
 * RemindListUpdater to EventCenter to apply them to the fragment. The refreshing flag is passed
 * through and decides whether a sync follows.
 */
package cn.norvavio.note.main.calendar;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.main.notelist.NoteSorter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.Collections;
import java.util.List;

class ReadRemindCallback extends NoteServiceClient.ClientCallbackAdapter<List<Note>> {
    final CalendarFragment fragment;
    final boolean refreshing;
    ReadRemindCallback(CalendarFragment fragment, boolean refreshing){
        this.fragment = fragment;
        this.refreshing = refreshing;
    }

    @Override
    public void onDeliverData(final List<Note> notes) {
        Collections.sort(notes, NoteSorter.createTimeAscComparator);
        EventCenter.getInstance().post(new RemindListUpdater(this ,notes));
    }
}
