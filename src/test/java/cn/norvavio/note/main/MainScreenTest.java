/*
 * Drives MainActivity and the screens it opens (search and recycle bin) against a note service
 * bound in-process, seeding notes and groups through NoteServiceClient. Work happens on background
 * threads and on the main looper, so waitUntil and idle advance Robolectric's clock and real time
 * together. RecyclerViews are measured and laid out by hand so that row view holders exist to read
 * and click. After each long press, the tests idle for 600 ms, because the toolbars ignore taps
 * that come within 500 ms.
 */
package cn.norvavio.note.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.main.group.GroupFragment;
import cn.norvavio.note.main.group.GroupNoteFragment;
import cn.norvavio.note.main.group.SaveToGroupDialog;
import cn.norvavio.note.main.notelist.DateImageHelper;
import cn.norvavio.note.main.notelist.NoteListFragment;
import cn.norvavio.note.main.notelist.NoteSorter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.recyclebin.RecycleBinActivity;
import cn.norvavio.note.remind.RemindManager;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.search.SearchResult;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import java.io.File;
import cn.norvavio.note.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen's jobs, driven from MainActivity (and the screens it opens) against the real
 * note service bound in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private NoteServiceClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NoteHost.newNoteService(app);
        // The bind call connects at once, so the client is ready before setUp returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        client = NoteServiceClient.getInstance();
    }

    /** Each test is a new app start: the process ends as the app's own exit does. */
    @After
    public void tearDown() {
        // RemindManager.destroy ends the reminder state, as the app's own exit does.
        RemindManager.destroy();
    }

    /**
     * Up to 200 rounds, each moving the main looper 50 ms of Robolectric time and sleeping 10 ms
     * of real time so background threads can progress. That is about 10 s of looper time and at
     * least 2 s of real time. The final assertion reports a condition that never held.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Runs the main looper for about ms of both clocks (the toolbars ignore taps within 500 ms). */
    private static void idle(long ms) throws Exception {
        // Worked example: ms = 600 runs 12 rounds, advancing each clock by 600 ms, which is past
        // the 500 ms tap guard.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A note as the editor saves it: an empty title, the text in the body. */
    private void addNote(String id, String text, long time, String groupId) throws Exception {
        // The note is created through the client. When a group id is given, the note is also
        // placed in that group with setNoteGroup.
        Note note = new Note();
        NoteInfo info = new NoteInfo();
        info.setId(id);
        info.setTitle("");
        info.setBody(text);
        info.setUpdateTime(time);
        note.setInfo(info);
        NoteProperty property = new NoteProperty();
        property.setNoteId(id);
        property.setGroupId(groupId);
        note.setProperty(property);
        NoteHost.<Void>call(r -> client.createNote(Collections.singletonList(note), r));
        if (groupId != null) {
            NoteHost.<Void>call(r -> client.setNoteGroup(id, groupId, r));
        }
    }

    private String addGroup(String id, String name) throws Exception {
        NoteGroup group = new NoteGroup();
        group.setId(id);
        group.setName(name);
        // The id is returned so a call can nest inside addNote, as in addNote(..., addGroup("g1",
        // "work")).
        NoteHost.<NoteGroup>call(r -> client.createOrUpdateGroup(group, r));
        return id;
    }

    private <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Top-level fragments match by type alone. Child fragments must also be visible, so the
        // shown child is picked over a hidden one of the same type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child) && child.isVisible()) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment f, int id) {
        return (RecyclerView) f.getView().findViewById(id);
    }

    /** The title line each row shows, top to bottom (null for a row not laid out). */
    private static List<String> titles(RecyclerView recycler) {
        // The list is laid out first, so the view holders exist. getContentItemCount leaves out
        // the adapter's extra rows (such as a load-more row), and a row without a holder gives
        // null.
        layout(recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((LoadMoreListAdapter<?>) recycler.getAdapter()).getContentItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            titles.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void layout(RecyclerView recycler) {
        // An exact 1080 by 1920 size gives the list room to bind the few rows these tests hold.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }

    private static View row(RecyclerView recycler, int position) throws Exception {
        // The list is laid out again on each round, because rows may arrive from the adapter after
        // the first pass.
        waitUntil(() -> {
            layout(recycler);
            return recycler.findViewHolderForAdapterPosition(position) != null;
        });
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View popupItem(int id) {
        // Items are found in the application's latest popup window, so the popup must already be
        // open.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    private static void clickOk(Dialog dialog) {
        dialog.findViewById(R.id.dialog_ok_text).performClick();
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms lets the first load of the list run before the test reads it.
        idle(200);
        return activity;
    }

    @Test
    public void noteListShowsSortsAndOpensNotes() throws Exception {
        MainActivity activity = launch();
        NoteListFragment notes = fragment(activity, NoteListFragment.class);
        // With no notes, the list shows its empty view.
        assertEquals(View.VISIBLE, notes.getView().findViewById(R.id.empty_view).getVisibility());

        addNote("n1", "banana", 2000L, null);
        addNote("n2", "apple", 1000L, null);
        // These notes are added after launch, so the list is reloaded by hand before counting.
        notes.refresh();
        RecyclerView recycler = list(notes, R.id.recycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);
        // newest first by default
        assertEquals(java.util.Arrays.asList("banana", "apple"), titles(recycler));
        assertEquals(View.GONE, notes.getView().findViewById(R.id.empty_view).getVisibility());

        // more popup -> sort -> by title; the choice is stored for the next list
        notes.getView().findViewById(R.id.more).performClick();
        popupItem(R.id.sort_layout).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        ViewGroup options = (ViewGroup) sort.findViewById(R.id.note_sort_options_content);
        // The option at index 1 is sort by title. It is stored as sort option 1, which a new
        // NoteSorter reads back.
        options.getChildAt(1).performClick();
        waitUntil(() -> java.util.Arrays.asList("apple", "banana").equals(titles(recycler)));
        assertEquals(1, new NoteSorter().getSortOption());

        // After the title sort, row 1 is banana. Tapping it starts the editor for a result.
        row(recycler, 1).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditNoteActivity.class.getName(), editor.getComponent().getClassName());
    }

    /** Sorted by title, a note of blank lines only is listed too, its empty first line first. */
    @Test
    public void titleSortListsANoteOfBlankLines() throws Exception {
        addNote("n1", "banana", 2000L, null);
        // A body of a single newline gives an empty first line. Sorted by title it comes before
        // "banana", so banana is row 1.
        addNote("n2", "\n", 1000L, null);
        MainActivity activity = launch();
        NoteListFragment notes = fragment(activity, NoteListFragment.class);
        notes.getView().findViewById(R.id.more).performClick();
        popupItem(R.id.sort_layout).performClick();
        ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.note_sort_options_content);
        options.getChildAt(1).performClick();
        RecyclerView recycler = list(notes, R.id.recycler);
        waitUntil(() -> titles(recycler).size() == 2 && "banana".equals(titles(recycler).get(1)));
    }

    /** The list's own title bar is at the top, under no other bar: a tap on its More button opens the popup. */
    @Test
    public void moreButtonIsOnScreenAndATapOpensItsPopup() throws Exception {
        MainActivity activity = launch();
        View more = fragment(activity, NoteListFragment.class).getView().findViewById(R.id.more);
        android.graphics.Rect seen = new android.graphics.Rect();
        // A visible rect equal to the full size means the button is neither clipped nor covered.
        assertTrue(more.getGlobalVisibleRect(seen));
        assertEquals(more.getWidth() * more.getHeight(), seen.width() * seen.height());
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // DOWN and UP go to the decor view at the button's center, the same as a real tap
            // reaching it through the window.
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action,
                    seen.exactCenterX(), seen.exactCenterY(), 0));
        }
        idle(100);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.sort_layout).isShown());
    }

    @Test
    public void tabsSwitchAndBackSendsTheAppAway() throws Exception {
        MainActivity activity = launch();
        // Visits every tab and ends on tab 0, the note list.
        for (int tab : new int[]{1, 2, 3, 0}) {
            activity.selectTab(tab);
            idle(100);
        }
        assertTrue(fragment(activity, NoteListFragment.class).isVisible());
        // Four fragments, one for each tab, remain in the manager after the visits.
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Back on the main screen moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void batchToolbarStarsMovesAndDeletes() throws Exception {
        addNote("n1", "one", 1000L, null);
        addNote("n2", "two", 2000L, null);
        addNote("n3", "three", 3000L, null);
        String groupId = addGroup("g1", "work");
        MainActivity activity = launch();
        NoteListFragment notes = fragment(activity, NoteListFragment.class);
        RecyclerView recycler = list(notes, R.id.recycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 3);

        // star "two" (the middle row); the star moves it to the top, the rows show the new order
        row(recycler, 1).performLongClick();
        View toolbar = activity.findViewById(R.id.edit_tab);
        assertTrue(toolbar.isShown());
        activity.findViewById(R.id.home_edit_top).performClick();
        waitUntil(() -> java.util.Arrays.asList("two", "three", "one").equals(titles(recycler)));
        // The service reads the star back as 1 for n2.
        Integer star = NoteHost.call(r -> client.readNoteStar("n2", r));
        assertEquals(1, (int) star);

        // move "three" to the group through the save-to-group dialog
        idle(600);
        // After the star, row 1 is "three".
        row(recycler, 1).performLongClick();
        activity.findViewById(R.id.home_edit_group).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SaveToGroupDialog);
        RecyclerView groups = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.save_to_group_recycler);
        // At least two items: the new-group entry, then g1 at row 1.
        waitUntil(() -> groups.getAdapter().getItemCount() >= 2);
        row(groups, 1).performClick();
        // The moved note leaves the main list, so it drops from 3 rows to 2.
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);
        List<Note> inGroup = NoteHost.call(r -> client.readGroupNotes(groupId, r));
        assertEquals("n3", inGroup.get(0).getInfo().getId());

        // delete "two" to the recycle bin
        idle(600);
        // Row 0 is "two", the starred note.
        row(recycler, 0).performLongClick();
        activity.findViewById(R.id.home_edit_delete).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        waitUntil(() -> recycler.getAdapter().getItemCount() == 1);
        List<Note> bin = NoteHost.call(r -> client.readDeletedNotes(0, 20, r));
        assertEquals("n2", bin.get(0).getInfo().getId());
        // The batch toolbar closes after the delete.
        assertFalse(toolbar.isShown());
    }

    private void nameDialog(String name) {
        // Fills the latest dialog's name field and presses its OK button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void groupsCreateRenameOpenAndDelete() throws Exception {
        addNote("n1", "grouped", 1000L, addGroup("g1", "work"));
        MainActivity activity = launch();
        activity.selectTab(2);
        idle(200);
        GroupFragment groups = fragment(activity, GroupFragment.class);
        RecyclerView recycler = list(groups, R.id.group_recycler);
        // Two items: the new-group entry and the group "work".
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);

        // new group: an empty name is refused, a real one is added
        row(recycler, 0).performClick();
        Dialog newGroup = ShadowDialog.getLatestDialog();
        // A name of only spaces is refused, and the dialog stays open.
        nameDialog("   ");
        assertTrue(newGroup.isShowing());
        nameDialog("home");
        waitUntil(() -> recycler.getAdapter().getItemCount() == 3);

        // rename the new (empty) group, then delete it
        row(recycler, 1).performLongClick();
        activity.findViewById(R.id.home_edit_group_rename).performClick();
        nameDialog("house");
        waitUntil(() -> "house".equals(((NoteGroup) ((cn.norvavio.note.main.group.GroupListAdapter)
                recycler.getAdapter()).getItem(0)).getName()));
        idle(600);
        row(recycler, 1).performLongClick();
        activity.findViewById(R.id.home_edit_group_del).performClick();
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);

        // a group that still holds notes is not deleted
        idle(600);
        // With "house" gone, row 1 is "work", which still holds n1.
        row(recycler, 1).performLongClick();
        activity.findViewById(R.id.home_edit_group_del).performClick();
        idle(600);
        // The group is still there after the delete attempt.
        NoteGroup kept = NoteHost.call(r -> client.readGroupById("g1", r));
        assertNotNull(kept);
        groups.handleBackPressed();

        // open the group: its notes are listed
        idle(300);
        row(recycler, 1).performClick();
        waitUntil(() -> fragment(activity, GroupNoteFragment.class) != null);
        GroupNoteFragment groupNotes = fragment(activity, GroupNoteFragment.class);
        RecyclerView notes = list(groupNotes, R.id.recycler);
        waitUntil(() -> notes.getAdapter().getItemCount() == 1);
        // A row shows the note's body as its title line, since the title is empty.
        assertEquals("grouped", titles(notes).get(0));
    }

    @Test
    public void saveToGroupDialogOffersRemovalForGroupedNote() throws Exception {
        addNote("n1", "grouped", 1000L, addGroup("g1", "work"));
        SaveToGroupDialog dialog = new SaveToGroupDialog(launch());
        // setGroupIds is given the id of the note n1, which is in group g1.
        dialog.setGroupIds(new ArrayList<>(Collections.singletonList("n1")));
        dialog.show();
        RecyclerView groups = (RecyclerView) dialog.findViewById(R.id.save_to_group_recycler);
        // header (new group), the group, and the "remove from group" footer
        waitUntil(() -> groups.getAdapter().getItemCount() == 3);
    }

    @Test
    public void dateDigitsAreDrawnTensFirst() {
        ImageView monthTens = new ImageView(app), monthOnes = new ImageView(app);
        ImageView dayTens = new ImageView(app), dayOnes = new ImageView(app);
        Calendar c = Calendar.getInstance();
        // Worked example: 17 March gives the month 03 and the day 17, so the drawables are 0, 3, 1
        // and 7.
        c.set(2020, Calendar.MARCH, 17);
        // the callers pass (month tens, month ones, day tens, day ones)
        DateImageHelper.setDateDrawables(monthTens, monthOnes, dayTens, dayOnes, c.getTimeInMillis());
        assertEquals(R.drawable.public_number_0, shadowOf(monthTens.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.public_number_3, shadowOf(monthOnes.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.public_number_1, shadowOf(dayTens.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.public_number_7, shadowOf(dayOnes.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFindsNotesAndShowsEmptyState() throws Exception {
        addNote("n1", "Shopping List", 1000L, null);
        // Besides the service record, the note's own file in the user directory gets the same text
        // as a paragraph.
        String file = new File(FileUtils.getUserDir(app, null, "n1"), "note").getPath();
        NoteCore core = NoteCore.create(file);
        core.appendParagraph("Shopping List");
        core.saveTo(file);
        MainActivity main = launch();
        NoteListFragment notes = fragment(main, NoteListFragment.class);
        notes.getView().findViewById(R.id.more).performClick();
        popupItem(R.id.search_layout).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        idle(300);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler);
        ((EditText) search.findViewById(R.id.edit_text)).setText("shopping");
        LoadMoreListAdapter<?> found = (LoadMoreListAdapter<?>) results.getAdapter();
        waitUntil(() -> found.getContentItemCount() == 1);
        assertEquals("Shopping List", ((SearchResult) found.getItem(0)).getContent());
        row(results, 0).performClick();
        waitUntil(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        assertEquals(EditNoteActivity.class.getName(),
                shadowOf(search).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ((EditText) search.findViewById(R.id.edit_text)).setText("zebra");
        waitUntil(() -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recycleBinListsDeletesAndEmpties() throws Exception {
        for (String id : new String[]{"n1", "n2", "n3"}) {
            addNote(id, "note " + id, 1000L, null);
            // Each note is created and then deleted, so all three sit in the recycle bin.
            NoteHost.<Void>call(r -> client.deleteNote(id, r));
        }
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) bin.findViewById(R.id.recycler);
        waitUntil(() -> recycler.getAdapter().getItemCount() == 3);
        assertTrue(titles(recycler).contains("note n2"));

        // restore while signed out: sign-in is offered first
        row(recycler, 0).performLongClick();
        bin.findViewById(R.id.recyclebin_restore).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative).performClick();

        // delete one for good
        bin.findViewById(R.id.recyclebin_shift_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        waitUntil(() -> recycler.getAdapter().getItemCount() == 2);

        // empty the bin
        bin.findViewById(R.id.more).performClick();
        // The popup's clean item empties the whole bin once confirmed. Both the list and the
        // service end up empty.
        popupItem(R.id.clean_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        waitUntil(() -> recycler.getAdapter().getItemCount() == 0);
        List<Note> left = NoteHost.call(r -> client.readDeletedNotes(0, 20, r));
        assertTrue(left.isEmpty());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.empty_view).getVisibility());
    }
}
