/*
 * Hosts the note editor. Static launchers build an Intent whose "type" extra decides how
 * loadContent fills NoteParams: from a serialized Note, or from a freshly generated id and a
 * per-user directory. loadContent then initialises the KEditorLayout, fetches the star value
 * asynchronously and clears a pending audio insert that shared storage keeps under the note id.
 * Lifecycle hooks save on pause, reload on resume and write NoteParams into the saved state, which
 * a recreated activity reads instead of the Intent. Leaving runs through onBackPressed or
 * onDestroy. They share the exiting flag, so finishEditing starts once; its callback closes the
 * note, sets the result and may route to MainActivity.
 */
package cn.norvavio.note.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.eventcenter.EventSubscriber;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.base.util.ImageUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.edit.ui.audio.AudioInsertInfo;
import cn.norvavio.note.edit.ui.pic.select.PicSelector;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.io.File;

public class EditNoteActivity extends BaseActivity {
    private View rootView;
    /**
     * Set by whichever of onBackPressed or onDestroy runs first, so finishEditing is requested
     * only once per activity instance.
     */
    private boolean exiting;
    private NoteServiceClient noteClient;

    private KEditorLayout editorLayout;

    private BackPressListener backPressListener;

    /**
     * The launch "type" extra read in loadContent; startLoginActivity and shouldSkipPasscode also
     * branch on it.
     */
    private int contentType;
    private NoteParams noteParams = new NoteParams();

    /**
     * Forwards the EDIT_NOTE_TOP_BACK_PRESS event to onBackPressed, so it passes the same
     * card-mode, recording and exiting checks. It is subscribed in onCreate and unsubscribed in
     * onDestroy.
     */
    private class BackPressListener extends EventSubscriber {
        @Override
        public EventName getEventName() {
            return EventName.EDIT_NOTE_TOP_BACK_PRESS;
        }

        @Override
        public void onEvent(Object[] sender, Object[] args) {
            onBackPressed();
        }
    }

    // Finishes the editor; when it is the task root after adding a note, MainActivity is opened on the matching tab first
    private void startLoginActivity() {
        try {
            // When another activity sits below this one in the task, finishing simply returns to
            // it.
            if (!isTaskRoot()) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // Only types 4 and 5, which are started without a result, open MainActivity. The flags
        // clear the task so MainActivity becomes the new root.
        if (contentType == 4
                || contentType == 5) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tab choice: with both a group value and a requested group name it opens tab 2 on
            // that group, otherwise tab 1 when a reminder time is set, else tab 0. For example
            // startNoteWithReminder passes no group, so a non-zero time gives tab 1.
            if (!TextUtils.isEmpty(noteParams.getGroupName()) && !TextUtils.isEmpty(noteParams.getRequestGroupName())) {
                intent.putExtra("TAB_INDEX", 2);
                intent.putExtra("GROUP_NAME", noteParams.getRequestGroupName());
                intent.putExtra("GROUP_ID", noteParams.getGroupName());
            } else {
                intent.putExtra("TAB_INDEX", noteParams.getRemindTime() != 0 ? 1 : 0);
            }
            startActivity(intent);

        }
        finish();

    }

    /**
     * Closes the note in the service, then reports RESULT_OK only when the editor needs saving,
     * the note is dirty or the note is locked. Otherwise no result is set and the caller gets the
     * default RESULT_CANCELED.
     */
    private void startMainActivity() {
        noteClient.closeNote(editorLayout.getNoteId(), new NoteServiceClient.ClientCallbackAdapter<>());

        if (editorLayout.needsSaving()
                || editorLayout.getView().getNote().isDirty()
                || (editorLayout.isNoteLocked())
                ) {
            Intent intent = new Intent();
            // The note id string travels as the result's data Uri.
            intent.setData(Uri.parse(editorLayout.getNoteId()));
            setResult(Activity.RESULT_OK, intent);
        }

    }

    /**
     * Opens an existing note as type 2 for a result, with the note serialized to JSON. If the note
     * names a group, the group is looked up first. A non-zero status or a failed lookup clears the
     * group id on the passed note object before launch.
     */
    public static void startEditNote(final Activity activity, final Note note, final int requestCode) {
        // Shared by both branches, so the launch happens at once or from the lookup callback.
        Runnable gotoUIRun = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, EditNoteActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("note", GsonUtils.toJson2(note));
                activity.startActivityForResult(intent, requestCode);
            }
        };
        String groupId = note.getProperty().getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            gotoUIRun.run();
        } else {
            NoteServiceClient.getInstance().readGroupById(groupId, new NoteServiceClient.ClientCallbackAdapter<NoteGroup>() {
                @Override
                public void onDeliverData(NoteGroup object) {
                    if (object.getStatus() != 0) {
                        note.getProperty().setGroupId(null);
                    }
                    gotoUIRun.run();
                }

                @Override
                public void onError(int err, String msg) {
                    note.getProperty().setGroupId(null);
                    gotoUIRun.run();
                }
            });
        }

    }

    /**
     * Type 4 with no extras, so loadContent creates a new note with no reminder or group.
     */
    public static void startBlankNote(Context context) {
        Intent intent = new Intent(context, EditNoteActivity.class);
        intent.putExtra("type", 4);
        context.startActivity(intent);
    }

    public static void startNoteWithReminder(Context context, long remindTime) {
        Intent intent = new Intent(context, EditNoteActivity.class);
        intent.putExtra("type", 4);
        // loadContent treats a positive value under this key as a reminder time.
        intent.putExtra(NoteParams.newRemindKey, remindTime);
        context.startActivity(intent);
    }

    /**
     * start a New Blank Note with group ID.
     */
    public static void startNoteInGroup(Context context, String groupID,String groupName) {
        Intent intent = new Intent(context, EditNoteActivity.class);
        intent.putExtra("type", 4);
        // Supplying both the group id and the display name makes startLoginActivity choose tab 2
        // for this group.
        intent.putExtra(NoteParams.newGroupKey, groupID);
        intent.putExtra(NoteParams.requestGroupNameKey,groupName);
        context.startActivity(intent);
    }

    /**
     * Reads the note asynchronously. On success it opens it as type 5 and keeps the group extras;
     * on error it falls back to a new blank note in the same group.
     */
    public static void startNoteById(final Context context, final String groupID, final String groupName, String id) {
        NoteServiceClient.getInstance().readNoteById(id, new NoteServiceClient.ClientCallbackAdapter<Note>() {
            @Override
            public void onDeliverData(Note jsonObject) {
                super.onDeliverData(jsonObject);
                Intent intent = new Intent(context, EditNoteActivity.class);
                intent.putExtra("type", 5);
                intent.putExtra(NoteParams.newGroupKey, groupID);
                intent.putExtra(NoteParams.requestGroupNameKey, groupName);
                intent.putExtra("note", GsonUtils.toJson2(jsonObject));
                context.startActivity(intent);
            }

            @Override
            public void onError(int err, String msg) {
                super.onError(err, msg);
                EditNoteActivity.startNoteInGroup(context, groupID, groupName);
            }
        });
    }

    /**
     * On recreation it prefers the bundle that onSaveInstanceState stored under originIntentKey,
     * and falls back to the Intent extras when that bundle is missing.
     */
    private void loadContent(Bundle savedInstanceState) {
        Bundle intentExtras = null;
        if (savedInstanceState == null) {
            intentExtras = getIntent().getExtras();
        } else {
            Bundle bundleFromCache = savedInstanceState
                    .getBundle(NoteParams.originIntentKey);
            if (bundleFromCache == null) {
                intentExtras = getIntent().getExtras();
            } else {
                intentExtras = bundleFromCache;
            }
        }

        editorLayout = (KEditorLayout) findViewById(R.id.note_edit_editor_layout);

        String summary = null;
        // A missing "type" defaults to 1, which is handled as a new note.
        contentType = intentExtras.getInt("type", 1);
        switch (contentType) {
            case 3: {
                // Type 3 restores noteParams directly from the bundle and skips the id and path
                // derivation below.
                noteParams.fromBundle(intentExtras);
            }
            break;
            case 5:
                onRelatedNoteOpened();
                // continues as an edit of the delivered note
            case 2: {
                String noteJSON = intentExtras.getString("note");
                // An empty JSON string or a note without info finishes before the editor is
                // initialised.
                if (TextUtils.isEmpty(noteJSON)) {
                    finish();
                    return;
                }
                Note oldNote = GsonUtils.fromJson2(noteJSON, Note.class);
                NoteInfo noteInfo = oldNote.getInfo();
                if (noteInfo == null) {
                    finish();
                    return;
                }
                String noteId = noteInfo.getId();
                // Notes live in a per-note directory under the signed-in user's id, or under the
                // directory for a null user when signed out.
                String notePath = FileUtils.getUserDir(this,(noteClient.isSignIn() ? noteClient.getOnlineUser().getUserId() : null),noteId).getAbsolutePath();

                long remindTime = oldNote.getProperty().getRemindTime();
                int remindType = oldNote.getProperty().getRemindType();
                String oldGroupId = oldNote.getProperty().getGroupId();
                String newGroupName = intentExtras.getString(NoteParams.requestGroupNameKey);
                summary = oldNote.getInfo().getSummary();
                // Keeps the note's stored reminder, reminder type and group. The timestamp
                // argument of 0 makes the flag passed to initEditor false.
                noteParams.init(noteId, notePath, remindTime, remindType, 0, oldGroupId, newGroupName, summary);
            }
            break;
            case 1:
            case 4: {
                // A new id is generated each time this branch runs.
                String noteId = FileUtils.generateUniqueId();
                String notePath = FileUtils.getUserDir(this,(noteClient.isSignIn() ? noteClient.getOnlineUser().getUserId() : null),noteId).getAbsolutePath();

                long remindTime = intentExtras.getLong(NoteParams.newRemindKey, 0);
                String oldGroupId = intentExtras.getString(NoteParams.newGroupKey);
                String newGroupName = intentExtras.getString(NoteParams.requestGroupNameKey);
                if (remindTime > 0) {
                    // a reminder in the future is still pending
                    int remindType = remindTime > System.currentTimeMillis() ? 1 : 0;
                    // The timestamp is set to remindTime, so initEditor's flag is true. A time one
                    // hour ahead gives remindType 1; a time already past gives 0.
                    noteParams.init(noteId, notePath, remindTime, remindType, remindTime, oldGroupId, newGroupName, null);
                } else {
                    noteParams.init(noteId, notePath, 0, 0, 0, oldGroupId, newGroupName, null);
                }
            }
            break;

            // Any other type value finishes the activity without showing the editor.
            default:
                finish();
                return;
        }

        // The editor is never initialised without both an id and a path.
        if (TextUtils.isEmpty(noteParams.getNoteId()) || TextUtils.isEmpty(noteParams.getNotePath())) {
            finish();
            return;
        }

        editorLayout.initEditor(rootView, noteParams.getNotePath(), noteParams.getNoteId(), 0,
                noteParams.getRemindTime(), noteParams.getRemindType(), noteParams.getTimestamp() > 0,
                noteParams.getGroupName(), summary);
        // The mode change is posted with runOnUiThread so it runs on the main thread whichever
        // thread delivers the callback.
        noteClient.readNoteStar(noteParams.getNoteId(), new NoteServiceClient.ClientCallbackAdapter<Integer>() {
            @Override
            public void onDeliverData(final Integer star) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editorLayout.setMode(star);
                    }
                });
            }
        });
        // Shared storage may hold, under the note id, the JSON of an AudioInsertInfo. If its file
        // still exists it is removed from the note with its duration. Any non-empty entry is then
        // deleted.
        String json = PersistentsMgr.getSharedStorage().getString(editorLayout.getNoteId(), null);
        if (!TextUtils.isEmpty(json)) {
            AudioInsertInfo audioInsertInfo = GsonUtils.fromJson2(json, AudioInsertInfo.class);
            if (!TextUtils.isEmpty(audioInsertInfo.fileName)) {
                File file = new File(FileUtils.getAudioDir(noteParams.getNotePath()),
                        audioInsertInfo.fileName
                );
                if (file.exists()) {
                    FileUtils.deleteImage(editorLayout.getView().getNote(), file.getPath(),
                            AudioController.getInstance().getDuration(this, file.getPath()));
                }
            }
            PersistentsMgr.getSharedStorage().remove(editorLayout.getNoteId());

        }
    }

    /**
     * New note of type 1 with no reminder and no group, recorded as a home click event.
     */
    public static void startNewNote(Fragment frag, int requestCode) {
        startNewNoteWithOptions(frag, requestCode, 0, null);
        Statistics.recordEvent("home_click_new_note");
    }

    /**
     * Type 1 launched for a result. The reminder is attached only when positive and the group only
     * when non-empty, each with its own statistics event. The group value goes under newGroupKey,
     * the same key loadContent reads as the group id.
     */
    public static void startNewNoteWithOptions(Fragment frag, int requestCode, long remindTime, String groupName) {
        Intent intent = new Intent(frag.getActivity(), EditNoteActivity.class);
        intent.putExtra("type", 1);

        if (remindTime > 0) {
            intent.putExtra(NoteParams.newRemindKey, remindTime);
            Statistics.recordEvent("home_click_new_remind");
        }

        if (!TextUtils.isEmpty(groupName)) {
            intent.putExtra(NoteParams.newGroupKey, groupName);
            Statistics.recordEvent("home_click_new_note_ingroup");
        }

        frag.startActivityForResult(intent, requestCode);
    }

    /**
     * Same flow as startEditNote, but launched from the fragment so the result is delivered to it.
     */
    public static void startEditNoteFromFragment(final Fragment frag, final Note note, final int requestCode) {
        Runnable gotoUIRun = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(frag.getActivity(), EditNoteActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("note", GsonUtils.toJson2(note));
                frag.startActivityForResult(intent, requestCode);
            }
        };
        String groupId = note.getProperty().getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            gotoUIRun.run();
        } else {
            NoteServiceClient.getInstance().readGroupById(groupId, new NoteServiceClient.ClientCallbackAdapter<NoteGroup>() {
                @Override
                public void onDeliverData(NoteGroup object) {
                    if (object.getStatus() != 0) {
                        note.getProperty().setGroupId(null);
                    }
                    gotoUIRun.run();
                }

                @Override
                public void onError(int err, String msg) {
                    note.getProperty().setGroupId(null);
                    gotoUIRun.run();
                }
            });
        }
    }

    /**
     * Consumes any permission confirmation result, granted or not, and returns true so
     * onActivityResult stops there. Only a grant is passed on to the editor.
     */
    private boolean handlePermissionResult(int requestCode, int resultCode, Intent data) {
        if (PermissionHelper.isPermissionConfirmRequest(data)) {
            String permission = data.getStringExtra("KEY_PERMISSION");
            // A missing status defaults to -1, which never equals PERMISSION_GRANTED (0).
            int grantStatus = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);

            if (grantStatus == PackageManager.PERMISSION_GRANTED) {
                editorLayout.onPermissionGranted(permission);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onUserNotLogin() {
        // The note is saved before the base class handles the signed-out state.
        editorLayout.saveIfNeeded();
        super.onUserNotLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (handlePermissionResult(requestCode, resultCode, data)) {
            return;
        }

        String source = "";
        // Request code 1 is a gallery pick and 2 is a camera capture. Other codes or non-OK
        // results return without recording the insert event.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String localPath = ImageUtil.getPathFromIntent(this, data);
            editorLayout.savePicture(localPath);
            source = "galley";
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri originImageUri = PicSelector.resolveCameraUri(this, data);
            // A missing camera Uri returns before the stored camera Uri is cleared.
            if (originImageUri == null) {
                return;
            }
            PicSelector.clearCameraUri();
            String localPath = ImageUtil.getPathFromUri(this, originImageUri);
            editorLayout.savePicture(localPath);
            source = "camera";
        } else {
            return;
        }
        Statistics.recordEventWithValue("note_edit_insert_picture", source);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while card mode is showing, while a recording runs (with a toast), and
        // once exiting has started.
        if (editorLayout.isCardModeShowing()) {
            return;
        }
        if (VoiceRecorder.getInstance().isRecording()) {
            ToastUtil.showToast(R.string.note_audio_recording_forbid_exit);
            return;
        }

        if (exiting) {
            return;
        }

        // Set before the asynchronous finishEditing, so repeated back presses, or onDestroy, do
        // not start it again.
        exiting = true;
        editorLayout.finishEditing(new Runnable() {
            @Override
            public void run() {
                // setResult must run before finish for the result to reach the caller, so
                // startMainActivity comes first.
                startMainActivity();
                startLoginActivity();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera output Uri is restored before loadContent. It is empty on a first start.
        PicSelector.cameraUriState = savedInstanceState == null ? "" : savedInstanceState
                .getString(NoteParams.cameraOutputUriKey);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; rootView is later handed to initEditor.
        rootView = inflater.inflate(R.layout.activity_edit_note, null);
        rootView.setBackgroundDrawable(ITheme.getFillingDrawable(R.drawable.note_edit_bg_repeat, ITheme.FillingColor.one));
        setContentView(rootView);
        noteClient = NoteServiceClient.getInstance();

        // loadContent may call finish, but the back-press subscription below is still made, so
        // onDestroy can unsubscribe it.
        loadContent(savedInstanceState);

        backPressListener = new BackPressListener();
        EventCenter.getInstance().subscribe(backPressListener.getEventName(), backPressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes on every destroy. If back was not pressed first, editing is finished with
        // only the close and result step, with no MainActivity routing.
        EventCenter.getInstance().unsubscribe(backPressListener);
        if (exiting) {
            return;
        }

        exiting = true;
        editorLayout.finishEditing(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        });
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Posted so it runs after the multi-window change. It relayouts the editor and drops any
        // text selection.
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                editorLayout.requestLayout();
                if (editorLayout.getView() != null && editorLayout.getView().getViews() != null &&
                        editorLayout.getView().getViews().hasSelection()) {
                    editorLayout.getView().getViews().clearSelection();
                }
            }
        };

        // editorLayout is null if the window mode changes before loadContent has assigned it.
        if (editorLayout != null) {
            editorLayout.post(run);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps edits when the activity is left without the back path.
        editorLayout.saveIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the editor content each time the activity returns to the foreground.
        editorLayout.reload();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString(NoteParams.cameraOutputUriKey,
                PicSelector.cameraUriState);
        // NoteParams is refreshed from the live editor before it is bundled, so a recreated
        // activity restores the current state instead of the launch extras.
        noteParams.updateFromNote(editorLayout.getView());
        outState.putBundle(NoteParams.originIntentKey, noteParams.toBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Panels are dismissed whenever the activity is no longer visible.
        editorLayout.dismissPanels();
    }

    @Override
    protected boolean shouldSkipPasscode() {
        // Type 4 launches skip the passcode check; every other type defers to the base class.
        if (contentType == 4) {
            return true;
        }
        return super.shouldSkipPasscode();
    }

    @Override
    public void releaseResources() {
        // Any Throwable from the base release or from hideMenu is swallowed.
        try {
            super.releaseResources();
            editorLayout.hideMenu();
        } catch (Throwable t) {
            //ignore
        }

    }
}
