/*
 * Tests the home-note list widget end to end against the real note service. Notes are saved
 * through NoteServiceClient. The widget's row factory is reached through the binder of
 * ListAppWidgetService, just as a launcher would reach it. Clicks on the widget are checked
 * against the activities they start. The steps depend on order: the first save comes before the
 * widget is created, broadcasts are cleared before the second save, and StartActivity is built
 * only after its shared-storage flags are written.
 */
package cn.norvavio.note.appwidget.list_widget;

import static cn.norvavio.note.NoteHost.bindNoteService;
import static cn.norvavio.note.NoteHost.call;
import static cn.norvavio.note.NoteHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.StartActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * The list widget shows the home notes, its "+" opens StartActivity's new-note route, a tap
 * on a note opens it in the editor through StartActivity, and a saved note makes the app refresh
 * the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetJobTest {

    /**
     * Blocks until the client reports success; a failure code fails the test inside NoteHost.call.
     */
    private static void save(final String id, String title) {
        final NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle(title);
        NoteHost.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
    }

    /** The launcher's list: rows from the widget service's binder, in the widget's list view. */
    private static ListView hostList(View widget, final IRemoteViewsFactory rows) {
        // Every row the list shows is built by applying the factory's RemoteViews.
        ListView list = widget.findViewById(R.id.list_widget_listview);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                // Always one row, whatever the factory holds, so only position 0 is ever built.
                return 1;
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    // apply inflates the RemoteViews into a real view; a RemoteException would
                    // mean the factory call failed.
                    return rows.getViewAt(position).apply(parent.getContext(), parent);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // A ListView creates its child views only at layout time; without measure and layout,
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
        return list;
    }

    @Test
    public void widgetListsNotesOpensStartActivityAndRefreshesOnSave() throws RemoteException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Only turns automatic time on; the service binds when the client first uses it.
        bindNoteService(app);
        // Saved before the widget exists, so the first onDataSetChanged already finds one note.
        save("w1", "Shopping");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update and inflates the widget layout, which getViewFor
        // returns.
        int id = widgets.createWidget(ListAppWidgetProvider.class, R.layout.list_app_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.app_widget_home),
                ((TextView) widget.findViewById(R.id.list_widget_group_textview)).getText().toString());

        // the rows, as the launcher asks the widget's service for them
        IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(ListAppWidgetService.class)
                .onBind(new Intent().putExtra(ListAppWidgetProvider.APPWIDGET_ID, id)));
        // As a launcher does, the data are loaded before getCount is read.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Shopping", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // "+": StartActivity with the new-note route for this widget's group
        widget.findViewById(R.id.list_widget_new_note).performClick();
        // getNextStartedActivity consumes the start, so the tap below sees only its own intent.
        Intent plus = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), plus.getComponent().getClassName());
        assertEquals("start_new_note", plus.getAction());
        assertEquals(ListAppWidgetProvider.HOME_NOTE_GROUP_ID, plus.getStringExtra(ListAppWidgetProvider.NOTE_GROUP_ID));

        // a saved note: the app asks the provider to update this widget, whose list then has both
        shadowOf(app).clearBroadcastIntents();
        Thread.sleep(2100); // updateAll refreshes at most once in 2 s, and the first save refreshed
        save("w2", "Tickets");
        // The widget counts as refreshed once an action_update broadcast carries this widget's id;
        // the default -1 never equals a real widget id.
        until("the widget refreshed", () -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (ListAppWidgetProvider.action_update.equals(sent.getAction())
                        && sent.getIntExtra(ListAppWidgetProvider.APPWIDGET_ID, -1) == id) {
                    return true;
                }
            }
            return false;
        });
        // Until the factory reloads, the count would still be 1.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        assertTrue(rows.getViewAt(0) != null);

        // a tap on the first row: the row's note fills in the list's StartActivity intent, which
        // opens that note in the editor
        ListView list = hostList(widget, rows);
        // The title is read from the row as laid out, so the check does not depend on the order
        // the notes come in.
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("start_edit_note", tap.getAction());
        // Both flags are written before StartActivity is built from the tap intent, so its start
        // reads them as false.
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, false);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, false);
        Robolectric.buildActivity(StartActivity.class, tap).setup();
        Intent editor = null;
        // At most 100 rounds, each running 200 ms of looper time and sleeping 100 ms of real time;
        // if nothing starts, editor stays null and the next assertion throws.
        for (int i = 0; i < 100 && editor == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            editor = shadowOf(app).getNextStartedActivity();
            // the note service answers on its own threads
            Thread.sleep(100);
        }
        assertEquals(EditNoteActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the note as JSON in the "note" extra.
        Note opened = GsonUtils.fromJson2(editor.getStringExtra("note"), Note.class);
        assertEquals(tap.getStringExtra("NOTE_BEAN_ID"), opened.getInfo().getId());
        assertEquals(title, opened.getInfo().getTitle());
    }
}
