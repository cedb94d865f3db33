/*
 * Provides the shared helpers for editor tests. It builds the editor with a new-note intent,
 * reaches its NoteEditView2, and feeds it key presses, taps and keyboard input. After each action
 * it idles the main looper so posted UI work has run before the test checks the result. It also
 * completes permission requests by building the permission screen, granting what it asked for and
 * passing its result back to the asking activity. Before each test, binding the note service and
 * pumping the looper lets the app-start binds finish first.
 */
package cn.norvavio.note.edit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.core.NoteCore;

/**
 * The editor as the note list opens it (EditNoteActivity with the list's intent), driven through
 * its keyboard connection, title bar, bottom bar, format panel and More menu. Each job is one
 * subclass with one test: each starts the real LifeNoteApp, so each runs in its own JVM (app-start).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditNoteActivityTest {

    /**
     * The app's start binds the note service on pool threads before this runs, and those binds
     * are answered with no binder; they are let through before the editor opens.
     */
    @Before
    public void bindNoteService() throws InterruptedException {
        // Ten rounds of idling the main looper and sleeping 50 ms, about half a second, give the
        // pool threads' bind replies time to be posted and handled.
        NoteHost.bindNoteService(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * setup runs the activity through create, start and resume; the idle after it handles what
     * those steps posted.
     */
    ActivityController<EditNoteActivity> openNew() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class);
        intent.putExtra("type", 1);
        ActivityController<EditNoteActivity> c = Robolectric.buildActivity(EditNoteActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static NoteEditView2 editor(EditNoteActivity a) {
        return ((KEditorLayout) a.findViewById(R.id.note_edit_editor_layout)).getView();
    }

    /**
     * The view is focused first, as a real keyboard connects only to the focused view.
     */
    static InputConnection keyboard(NoteEditView2 view) {
        view.requestFocus();
        return view.onCreateInputConnection(new EditorInfo());
    }

    /**
     * Down and up are both sent, so handlers that act on either one see a complete key press.
     */
    static void enter(NoteEditView2 view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    static String text(NoteCore note, int paragraph) {
        return note.getParagraphs().get(paragraph).getText();
    }

    /** Runs the main looper until the note service's answer has made done true (at most 20 s). */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        NoteHost.until("the editor's condition", done);
    }

    /** A finger's tap at content point (x, y) of the editor. */
    static void tap(NoteEditView2 view, int x, int y) {
        // Content point to view point: with scroll (0, 120), content point (10, 300) becomes view
        // point (10, 180).
        float vx = x - view.getScrollX();
        float vy = y - view.getScrollY();
        // The up event is timed 50 ms after the down at the same point, so it is read as a tap and
        // not a move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The permission screen the activity started: the user grants what it asks, and its answer goes back. */
    static String[] grantAskedPermission(android.app.Activity asker) {
        // Takes the permission screen's intent that the asker started for a result. That screen is
        // then built, the permissions it requested are granted, its result callback is called with
        // request code 2, and its result code and intent are delivered back to the asker.
        Intent ask = shadowOf(asker).getNextStartedActivityForResult().intent;
        cn.norvavio.note.PermissionHandleActivity permission =
                Robolectric.buildActivity(cn.norvavio.note.PermissionHandleActivity.class, ask).setup().get();
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        permission.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(asker).receiveResult(ask, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        return asked;
    }

    /**
     * Returns the last popup window shown in the application, or whatever the shadow gives when
     * none has been shown.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }}
