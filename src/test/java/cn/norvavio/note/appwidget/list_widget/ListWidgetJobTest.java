package cn.norvavio.note.appwidget.list_widget;

import static cn.norvavio.note.NoteHost.bindNoteService;
import static cn.norvavio.note.remind.NoteServiceTestSupport.call;
import static cn.norvavio.note.remind.NoteServiceTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cn.norvavio.note.R;
import cn.norvavio.note.remind.NoteServiceTestSupport;
import cn.norvavio.note.StartActivity;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * Job 3: the list widget shows the home notes, its "+" opens StartActivity's new-note route, and a
 * saved note makes the app refresh the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetJobTest {

    private static void save(final String id, String title) {
        final NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle(title);
        NoteServiceTestSupport.<Void>call(cb -> NoteServiceClient.getInstance().createOrUpdateNote(info, true, cb));
    }

    @Test
    public void widgetListsNotesOpensStartActivityAndRefreshesOnSave() {
        Application app = RuntimeEnvironment.getApplication();
        bindNoteService(app);
        save("w1", "Shopping");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ListAppWidgetProvider.class, R.layout.list_app_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.app_widget_home),
                ((TextView) widget.findViewById(R.id.list_widget_group_textview)).getText().toString());

        // the rows, as the launcher asks the widget's service for them
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListAppWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(ListAppWidgetProvider.APPWIDGET_ID, id));
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Shopping", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // "+": StartActivity with the new-note route for this widget's group
        widget.findViewById(R.id.list_widget_new_note).performClick();
        Intent plus = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), plus.getComponent().getClassName());
        assertEquals("start_new_note", plus.getAction());
        assertEquals(ListAppWidgetProvider.HOME_NOTE_GROUP_ID, plus.getStringExtra(ListAppWidgetProvider.NOTE_GROUP_ID));

        // a saved note: the app asks the provider to update this widget, whose list then has both
        shadowOf(app).clearBroadcastIntents();
        save("w2", "Tickets");
        until(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (ListAppWidgetProvider.action_update.equals(sent.getAction())
                        && sent.getIntExtra(ListAppWidgetProvider.APPWIDGET_ID, -1) == id) {
                    return true;
                }
            }
            return false;
        });
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        assertTrue(rows.getViewAt(0) != null);
    }
}
