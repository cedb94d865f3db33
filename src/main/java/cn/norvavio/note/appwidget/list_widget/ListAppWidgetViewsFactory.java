/*
 * Feeds one list widget's rows from the note service. onDataSetChanged picks the query from the
 * widget's stored group id, blocks until the answer arrives or a timeout passes, and then swaps in
 * the loaded list. getCount and getViewAt read that list and build each row through
 * ListAppWidgetRemoteViews.
 */
package cn.norvavio.note.appwidget.list_widget;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rows of one widget's list: the home notes, the notes with reminders, or the notes of the
 * widget's group. An empty list shows one empty row.
 */
public class ListAppWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    /**
     * Starts empty, so before the first load the widget shows its single empty row.
     */
    private List<Note> notes = new ArrayList<>();

    public ListAppWidgetViewsFactory(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Runs on a binder thread; waits for the service's answer, which comes on its own threads.
     */
    @Override
    public void onDataSetChanged() {
        // The callback fills this list and releases the latch once, on data or on error, so the
        // wait below ends either way.
        final List<Note> loaded = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        NoteServiceClient.ClientCallbackAdapter<List<Note>> callback = new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
            @Override
            public void onDeliverData(List<Note> result) {
                if (result != null) {
                    loaded.addAll(result);
                }
                done.countDown();
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                done.countDown();
            }
        };
        // Two reserved group ids select the home list and the reminder list; any other id is read
        // as the id of a note group.
        String groupId = ListAppWidgetProvider.getGroupId(appWidgetId);
        if (ListAppWidgetProvider.HOME_NOTE_GROUP_ID.equals(groupId)) {
            NoteServiceClient.getInstance().readNotes(callback);
        } else if (ListAppWidgetProvider.CALENDAR_RECENT_NOTE_GROUP_ID.equals(groupId)) {
            NoteServiceClient.getInstance().readRemindNotes(callback);
        } else {
            NoteServiceClient.getInstance().readGroupNotes(groupId, callback);
        }
        try {
            // Waits at most 10 seconds; on a timeout or an interrupt, whatever has loaded by then,
            // often nothing, becomes the list.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up this binder thread can still see it.
            Thread.currentThread().interrupt();
        }
        notes = loaded;
    }

    @Override
    public void onDestroy() {
        notes = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // An empty list still counts as 1 so the empty row can be drawn; for example, zero notes
        // give a count of 1 and three notes give 3.
        return notes.isEmpty() ? 1 : notes.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        ListAppWidgetRemoteViews views = new ListAppWidgetRemoteViews(context);
        if (notes.isEmpty() || position >= notes.size()) {
            return views.getEmptyView(position);
        }
        return views.buildItem(notes.get(position), ListAppWidgetProvider.getGroupId(appWidgetId),
                ListAppWidgetProvider.getGroupName(appWidgetId), appWidgetId);
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // The two view types are the empty row and the note row that getViewAt can return.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
