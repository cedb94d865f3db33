/*
 * Opens a note read-only in the editor layout and returns the user to where they came from when it
 * closes. onCreate builds NoteParams from the launch extras or from saved state, according to the
 * "type" value. It then initialises KEditorLayout in preview mode and loads the note's star mode.
 * Three EventCenter subscribers turn the top-bar back, restore and shift-delete events into either
 * a close or a result for the caller. Closing, by back press or by onDestroy, passes through the
 * closing flag once. The editor's close callback closes the note in NoteServiceClient, cleans up
 * an unchanged note and finishes; for types 4 and 5 at task root, it first reopens MainActivity.
 */
package cn.norvavio.note.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.eventcenter.EventSubscriber;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.edit.KEditorLayout;
import cn.norvavio.note.edit.NoteParams;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class PreviewNoteActivity extends BaseActivity {
    private View rootView;
    private KEditorLayout noteEditorLayout;
    /**
     * Holds the id, path, reminder and group values that initEditor receives and that
     * onSaveInstanceState stores.
     */
    private NoteParams editArgs = new NoteParams();
    private NoteServiceClient noteServiceClient;
    private BackPressReceiver backPressReceiver;
    private ShiftDeleteReceiver shiftDeleteReceiver;
    private RestoreReceiver restoreReceiver;

    // for close note
    private boolean closing;
    /**
     * Read from the "type" extra, default 1. Types 1 and 4 create a new note, 2 opens a serialized
     * note, 5 does the same after prepareExternalLaunch, and 3 restores NoteParams from a bundle.
     * Types 4 and 5 also lead back to MainActivity on close.
     */
    private int openType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflated without a parent and kept in a field, because initEditor needs this root view.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_edit_note, null);
        rootView.setBackgroundDrawable(ITheme.getFillingDrawable(R.drawable.note_edit_bg_repeat, ITheme.FillingColor.one));

        setContentView(rootView);

        noteServiceClient = NoteServiceClient.getInstance();

        // The receivers are subscribed here; onDestroy unsubscribes them.
        initArguments(savedInstanceState);


        restoreReceiver = new RestoreReceiver();
        shiftDeleteReceiver = new ShiftDeleteReceiver();
        backPressReceiver = new BackPressReceiver();
        EventCenter.getInstance().subscribe(restoreReceiver.getEventName(), restoreReceiver);
        EventCenter.getInstance().subscribe(shiftDeleteReceiver.getEventName(), shiftDeleteReceiver);
        EventCenter.getInstance().subscribe(backPressReceiver.getEventName(), backPressReceiver);

    }

    @Override
    protected void onDestroy() {
        // When the activity is destroyed without a back press, the editor is still closed here.
        // The closing flag keeps this from repeating a close that onBackPressed already started.
        super.onDestroy();
        EventCenter.getInstance().unsubscribe(restoreReceiver);
        EventCenter.getInstance().unsubscribe(shiftDeleteReceiver);
        EventCenter.getInstance().unsubscribe(backPressReceiver);

        if (!closing) {
            closing = true;
            noteEditorLayout.closeEditor(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                    startLoginActivity();
                }
            });
        }

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                noteEditorLayout.requestLayout();
                if (noteEditorLayout.getView() == null) {
                    return;
                }
                if (noteEditorLayout.getView().getViews() == null) {
                    return;
                }
                if (noteEditorLayout.getView().getViews().hasSelection()) {
                    noteEditorLayout.getView().getViews().clearSelection();
                }
            }
        };
        // noteEditorLayout is set only by initArguments. Posting the runnable makes it run after
        // the layout pass that requestLayout schedules, and it clears any selection left over from
        // the old window size.
        if (noteEditorLayout == null) {
            return;
        }
        noteEditorLayout.post(runnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the current editor state into editArgs first, so that a recreated activity
        // reopens with the latest values.
        editArgs.updateFromNote(noteEditorLayout.getView());
        outState.putBundle(NoteParams.originIntentKey, editArgs.toBundle());
        super.onSaveInstanceState(outState);
    }

    private void initArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        if (savedInstanceState != null
                && savedInstanceState.getBundle(NoteParams.originIntentKey) != null) {
            // Saved state takes precedence over the original extras, so after recreation every
            // value, including the type, is read from the bundle written in onSaveInstanceState.
            args = savedInstanceState.getBundle(NoteParams.originIntentKey);
        }
        noteEditorLayout = findViewById(R.id.note_edit_editor_layout);
        openType = args.getInt("type", 1);

        //对不同笔记的初始化分类
        String noteId = null;
        String notePath = null;
        String groupId = null;
        String requestGroupName = null;
        String propVersion = null;
        long remindTime = 0L;
        int remindType = 0;
        long timestamp = 0L;
        switch (openType) {
            // 新建笔记
            case 1:
            case 4:
                // A new note gets a fresh id. Its folder sits under the signed-in user's id, or
                // under null when no one is signed in.
                noteId = FileUtils.generateUniqueId();
                notePath = FileUtils.getUserDir(this,
                        noteServiceClient.isSignIn() ? noteServiceClient.getOnlineUser().getId() : null,
                        noteId).getAbsolutePath();
                remindTime = args.getLong(NoteParams.newRemindKey, 0);
                // Only a positive time counts as a reminder. A future time sets remindType 1, a
                // past time keeps type 0, and in both cases timestamp takes the value, so
                // initEditor is told a timestamp exists. A time of 0 or below becomes 0 and leaves
                // timestamp at 0.
                if(remindTime>0) {
                    if(remindTime> System.currentTimeMillis()) {
                        remindType=1;
                    }
                    timestamp=remindTime;
                } else {
                    remindTime=0L;
                }
                groupId = args.getString(NoteParams.newGroupKey);
                requestGroupName = args.getString(NoteParams.requestGroupNameKey);
                editArgs.init(noteId, notePath, remindTime, remindType, timestamp, groupId, requestGroupName, propVersion);
                break;

            case 5:
                prepareExternalLaunch();
                // 之后按传入的笔记打开
            case 2:
                String noteJson = args.getString("note");
                // A missing note JSON, or a note without info, ends the activity before any editor
                // setup.
                if (TextUtils.isEmpty(noteJson)) {
                    finish();
                    return;
                }
                Note note = GsonUtils.fromJson2(noteJson, Note.class);
                if (note.getInfo() == null) {
                    finish();
                    return;
                }
                noteId = note.getInfo().getNoteId();
                notePath = FileUtils.getUserDir(this,
                        noteServiceClient.isSignIn() ? noteServiceClient.getOnlineUser().getId() : null,
                        noteId).getAbsolutePath();
                remindTime = note.getProperty().getRemindTime();
                remindType=note.getProperty().getRemindType();
                groupId = note.getProperty().getGroupId();
                requestGroupName = args.getString(NoteParams.requestGroupNameKey);
                propVersion = note.getInfo().getPropVersion();
                // Reminder and group values come from the note's property, and timestamp is passed
                // as 0.
                editArgs.init(noteId, notePath, remindTime, remindType, 0L, groupId, requestGroupName, propVersion);
                break;

            case 3:
                // Type 3 takes every value from the bundle itself, so the local propVersion stays
                // null.
                editArgs.fromBundle(args);
                break;

            default:
                finish();
                return;
        }

        // Checked after every branch, because a restored bundle can lack an id or a path.
        if (TextUtils.isEmpty(editArgs.getNoteId()) || TextUtils.isEmpty(editArgs.getNotePath())) {
            finish();
            return;
        }

        // A positive timestamp becomes the boolean flag. The last argument is the local
        // propVersion, which only types 2 and 5 set.
        noteEditorLayout.initEditor(rootView, editArgs.getNotePath(), editArgs.getNoteId(), 0,
                editArgs.getRemindTime(), editArgs.getRemindType(), editArgs.getTimestamp() > 0, editArgs.getGroupName(), propVersion);
        noteEditorLayout.setPreviewMode(true);

        // setMode goes through runOnUiThread, whichever thread delivers the star value.
        noteServiceClient.readNoteStar(editArgs.getNoteId(), new NoteServiceClient.ClientCallbackAdapter<Integer>() {
            @Override
            public void onDeliverData(final Integer star) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noteEditorLayout.setMode(star);
                    }
                });

            }
        });

    }
    /**
     * Routes the top-bar back event through onBackPressed, so it gets the same card-mode and
     * closing checks.
     */
    private class BackPressReceiver extends EventSubscriber {

        @Override
        public EventName getEventName() {
            return EventName.EDIT_NOTE_TOP_BACK_PRESS;
        }

        @Override
        public void onEvent(Object[] args, Object[] results) {

            onBackPressed();

        }
    }

    @Override
    public void onBackPressed() {
        // While a card view is showing, back does nothing here. The closing flag then makes sure
        // the close starts only once.
        if (noteEditorLayout.isCardModeShowing()) {
            return;
        }
        if (closing) {
            return;
        }
        closing = true;
        noteEditorLayout.closeEditor(new Runnable() {
            @Override
            public void run() {
                // The note is closed in the service before startLoginActivity finishes the
                // activity.
                startMainActivity();
                startLoginActivity();
            }
        });

    }

    /**
     * Always ends with finish. When the activity is the task root and was opened as type 4 or 5,
     * it first starts MainActivity in a new, cleared task. The tab is 2 with both group extras
     * when both group values are set, otherwise 1 for a note with a reminder, otherwise 0; for
     * example, no group and remindTime 0 give tab 0.
     */
    private void startLoginActivity() {

        try {
            // If this is not the task root, an activity lies below to return to, so finishing is
            // enough.
            if (!isTaskRoot()) {
                finish();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        if (openType == 4 || openType == 5) {
            Intent main = new Intent(PreviewNoteActivity.this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (!TextUtils.isEmpty(editArgs.getGroupName()) && !TextUtils.isEmpty(editArgs.getRequestGroupName())) {
                main.putExtra("TAB_INDEX", 2);
                main.putExtra("GROUP_NAME", editArgs.getRequestGroupName());
                main.putExtra("GROUP_ID", editArgs.getGroupName());
            } else {
                int tab_index = 0;
                if(editArgs.getRemindTime() != 0){
                    tab_index = 1;
                }
                main.putExtra("TAB_INDEX", tab_index);
            }

            startActivity(main);
        }

        finish();
    }


    /**
     * Asks the service to close the note with an adapter that ignores the result. It calls cleanUp
     * on the editor only when nothing needs saving and the note is not dirty.
     */
    private void startMainActivity() {

        noteServiceClient.closeNote(noteEditorLayout.getNoteId(), new NoteServiceClient.ClientCallbackAdapter<>());
        if (!noteEditorLayout.needsSaving() && !noteEditorLayout.getView().getNote().isDirty()) {
            noteEditorLayout.cleanUp();
        }

    }

    /**
     * Launches the preview as type 2 with the note serialized to JSON, for a result on
     * requestCode. When the note has a group id, the group is read first. If the group's status is
     * not 0, or the read fails, the group id is cleared on the passed Note itself before
     * serializing, so the preview opens without a group.
     */
    public static void openNote(final Activity activity, final Note note, final int requestCode) {
        final Runnable startRun = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, PreviewNoteActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("note", GsonUtils.toJson2(note));
                activity.startActivityForResult(intent, requestCode);
            }
        };

        String groupId = note.getProperty().getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            startRun.run();
        } else {
            NoteServiceClient.getInstance().readGroupById(groupId, new NoteServiceClient.ClientCallbackAdapter<NoteGroup>() {
                @Override
                public void onDeliverData(NoteGroup data) {
                    if (data.getStatus() != 0) {
                        note.getProperty().setGroupId(null);
                    }
                    startRun.run();
                }

                @Override
                public void onError(int code, String msg) {
                    note.getProperty().setGroupId(null);
                    startRun.run();
                }
            });
        }
    }

    private class RestoreReceiver extends EventSubscriber {

        @Override
        public EventName getEventName() {
            return EventName.PREVIEW_NOTE_RESTORE;
        }

        /**
         * Returns the note id and "action_restore_note" to the caller as RESULT_OK, then finishes.
         * Because closing is still false at that point, onDestroy then runs the editor close.
         */
        @Override
        public void onEvent(Object[] args, Object[] results) {
            Intent intent = new Intent();// 往回写的信息
            intent.putExtra("key_note_id", noteEditorLayout.getNoteId());
            intent.putExtra("key_action", "action_restore_note");
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
    }

    private class ShiftDeleteReceiver extends EventSubscriber {

        @Override
        public EventName getEventName() {
            return EventName.PREVIEW_NOTE_SHIFT_DELETE;
        }

        /**
         * Gives the same result as restore, with "action_shift_delete_note" as the action.
         */
        @Override
        public void onEvent(Object[] args, Object[] results) {
            Intent intent = new Intent();// 往回写的信息
            intent.putExtra("key_note_id", noteEditorLayout.getNoteId());
            intent.putExtra("key_action", "action_shift_delete_note");
            setResult(Activity.RESULT_OK, intent);

            finish();


        }
    }

}
