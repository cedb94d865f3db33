/*
 * Implements NoteService2.NoteServerApi by forwarding each request to the shared
 * NoteServiceClient. Each client callback adapter is turned into the simpler callback the caller
 * passed: a Boolean for success or failure, a String or null, a two-element long array, or, for
 * restore, a pass-through of every event. Several operations first check that a user is signed in
 * and then read the token or id of the online user. When no one is signed in, logout reports true,
 * syncAttachment reports false, and the attachment-upload and conflict methods do nothing. Every
 * method checks for a null callback, and calls whose outcome nobody needs get a bare
 * ClientCallbackAdapter.
 */
package cn.norvavio.note.noteservice;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;

import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.main.group.SaveToGroupDialog;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.Collections;
import java.util.List;

public class NoteServerImpl implements NoteService2.NoteServerApi {

    /**
     * Taken once from NoteServiceClient.getInstance() in the constructor. Every NoteServerImpl
     * therefore shares the same client and the same signed-in state.
     */
    private NoteServiceClient mClient;

    public NoteServerImpl() {
        mClient = NoteServiceClient.getInstance();
    }

    @Override
    public boolean isSign() {
        return mClient.isSignIn();
    }

    @Override
    public void doLogin(FragmentActivity activity, Runnable action) {
        mClient.doLogin(activity, action);
    }

    /**
     * With no signed-in user there is nothing to log out, so the callback gets true at once and
     * the client is never called. The flag b is passed to the client's logout unchanged.
     */
    @Override
    public void logout(final boolean b, final cn.norvavio.note.base.Callback<Boolean> callback) {
        if (!mClient.isSignIn()) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        // Only reached after isSignIn() returned true. Both the token and the id of the online
        // user go to the client.
        UserInfo userInfo = mClient.getOnlineUser();
        mClient.logout(userInfo.getToken(), userInfo.getId(), b, new NoteServiceClient.ClientCallbackAdapter<Void>(){
            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    @Override
    public String getFileKey(String s) {
        return mClient.getFileKey(s);
    }

    /**
     * Reads the note's property and reports only its group. If the read fails, the callback gets
     * null, so a caller cannot tell "no group" from "read failed" unless getGroup itself can
     * return null.
     */
    @Override
    public void getGroup(String s, final cn.norvavio.note.base.Callback<String> callback) {
        mClient.readNotePropertyById(s, new NoteServiceClient.ClientCallbackAdapter<NoteProperty>(){
            @Override
            public void onDeliverData(NoteProperty noteProperty) {
                if (callback != null) {
                    callback.onResult(noteProperty.getGroup());
                }
            }

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Reports {remindTime, remindType} as one long array. If the read fails, the result is {0, 0},
     * the same shape, so callers read index 0 as the time and index 1 as the type in both cases.
     */
    @Override
    public void getRemind(String s, final cn.norvavio.note.base.Callback<long[]> callback) {
        mClient.readNotePropertyById(s, new NoteServiceClient.ClientCallbackAdapter<NoteProperty>(){
            @Override
            public void onDeliverData(NoteProperty noteProperty) {
                if (callback != null) {
                    callback.onResult(new long[]{noteProperty.getRemindTime(), noteProperty.getRemindType()});
                }
            }

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(new long[]{0,0});
                }
            }
        });
    }

    /**
     * Fire-and-forget: a raw adapter with no overrides, so neither success nor failure reaches
     * anyone.
     */
    @Override
    public void setGroup(String s, String s1) {
        mClient.setNoteGroup(s, s1, new NoteServiceClient.ClientCallbackAdapter());
    }

    @Override
    public void setRemind(String s, long l, int i, final cn.norvavio.note.base.Callback<Boolean> callback) {
        mClient.setRemind(s, l, i, new NoteServiceClient.ClientCallbackAdapter(){
            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    @Override
    public void setThumbnail(String s, String s1) {
        mClient.setThumbnail(s, s1, new NoteServiceClient.ClientCallbackAdapter<>());
    }

    /**
     * The single id is wrapped with Collections.singletonList, an immutable list of one, because
     * the client takes a list. The Boolean the adapter is typed for is ignored; only onSuccess or
     * onError decides the result.
     */
    @Override
    public void shiftDeleteNote(String s, final cn.norvavio.note.base.Callback<Boolean> callback) {
        mClient.shiftDeleteNotes(Collections.singletonList(s), new NoteServiceClient.ClientCallbackAdapter<Boolean>(){

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * No client call is made here. The callback goes straight to the dialog, so when and with what
     * value it fires is up to SaveToGroupDialog.
     */
    @Override
    public void showSaveToGroupDialog(Context context, List<String> list, boolean fromCalendar, boolean fromGroup, cn.norvavio.note.base.Callback<String> callback) {
        SaveToGroupDialog dialog = new SaveToGroupDialog(context);
        dialog.setGroupIds(list);
        dialog.setFromCalendar(fromCalendar);
        dialog.setFromGroup(fromGroup);
        dialog.setGroupCallback(callback);
        dialog.show();
    }

    /**
     * Forwards the note id and the int i to starNote. The outcome comes back as true for onSuccess
     * and false for onError.
     */
    @Override
    public void starNote(String s, int i, final cn.norvavio.note.base.Callback<Boolean> callback) {
        mClient.starNote(s, i, new NoteServiceClient.ClientCallbackAdapter<Void>(){

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });

    }

    /**
     * Needs the online user's token, so when no one is signed in the callback gets false
     * immediately and no request is sent.
     */
    @Override
    public void syncAttachment(String s, String s1, String s2, final cn.norvavio.note.base.Callback<Boolean> callback) {
        if (mClient.isSignIn()) {
            mClient.syncAttachment(mClient.getOnlineUser().getToken(), s, s1, s2, new NoteServiceClient.ClientCallbackAdapter<Void>(){
                @Override
                public void onError(int i, String msg) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }

    }

    @Override
    public void updateAndDeleteNote(String key, String title, String content, String fileKey, String param, final cn.norvavio.note.base.Callback<Boolean> callback) {
        // fileKey is accepted but not copied into the NoteInfo, so only key, title, content and
        // param (the thumbnail name the editor made) reach the client.
        NoteInfo noteInfo = new NoteInfo();
        noteInfo.setKey(key);
        noteInfo.setTitle(title);
        noteInfo.setContent(content);
        noteInfo.setThumbnail(param);
        // The key is passed twice: once as its own argument and once inside noteInfo, where setKey
        // has just stored it.
        mClient.updateAndDeleteNote(key, noteInfo, new NoteServiceClient.ClientCallbackAdapter<Void>(){
            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * Uses the user id, not the token, and sends nothing when signed out. The result is discarded
     * in both cases, so callers get no sign of success.
     */
    @Override
    public void updateAttachment(String s, String s1, boolean b) {
        if (mClient.isSignIn()) {
            mClient.uploadAttachment(mClient.getOnlineUser().getId(), s, s1, b, new NoteServiceClient.ClientCallbackAdapter<>());
        }
    }

    /**
     * Builds the same NoteInfo as updateAndDeleteNote: param becomes the thumbnail and fileKey is
     * not stored. The flag b goes to createOrUpdateNote.
     */
    @Override
    public void updateNote(String key, String title, String content, String fileKey, String param, boolean b, final cn.norvavio.note.base.Callback<Boolean> callback) {
        NoteInfo noteInfo = new NoteInfo();
        noteInfo.setKey(key);
        noteInfo.setTitle(title);
        noteInfo.setContent(content);
        noteInfo.setThumbnail(param);
        mClient.createOrUpdateNote(noteInfo, b, new NoteServiceClient.ClientCallbackAdapter<Void>(){

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * Not part of the interface. It returns the empty string rather than null when there is no
     * online user, so callers can compare it directly.
     */
    public String getOnlineUserId() {
        UserInfo userInfo = mClient.getOnlineUser();
        return userInfo != null ? userInfo.getId() : "";
    }

    /**
     * Runs only while signed in, passing both the token and the id. Any result is dropped by the
     * empty adapter.
     */
    @Override
    public void checkNoteCoreConflict(String id) {
        if (mClient.isSignIn()) {
            UserInfo userInfo = mClient.getOnlineUser();
            mClient.checkNoteCoreConflict(userInfo.getToken(), userInfo.getId(), id, new NoteServiceClient.ClientCallbackAdapter<>());
        }
    }

    /**
     * Packs the edited note the same way as updateNote and hands it to the client with the online
     * user's id. It does nothing when signed out, and no result is reported back.
     */
    @Override
    public void applyNoteCoreConflict(String key, String title, String content, String fileKey, String param) {
        if (mClient.isSignIn()) {
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.setKey(key);
            noteInfo.setTitle(title);
            noteInfo.setContent(content);
            noteInfo.setThumbnail(param);
            mClient.applyNoteCoreConflict(mClient.getOnlineUser().getId(), noteInfo, new NoteServiceClient.ClientCallbackAdapter<>());
        }
    }

    /**
     * Unlike the sync and conflict calls, this has no sign-in check and goes straight to the
     * client's deleteNote with the single id.
     */
    @Override
    public void deleteNote(String id, final cn.norvavio.note.base.Callback<Boolean> callback) {
        mClient.deleteNote(id, new NoteServiceClient.ClientCallbackAdapter<Void>(){
            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * Unlike the other methods, this forwards onDeliverData, onError (with its code and message)
     * and onSuccess to a ResultCallback unchanged. The caller therefore gets the list of strings
     * the client delivers for the one wrapped id, plus the full error detail.
     */
    @Override
    public void restoreNote(final String id, final cn.norvavio.note.base.ResultCallback<List<String>> callback) {
        mClient.restoreNotes(Collections.singletonList(id), new NoteServiceClient.ClientCallbackAdapter<List<String>>(){
            @Override
            public void onDeliverData(List<String> strings) {
                if (callback != null) {
                    callback.onDeliverData(strings);
                }
            }

            @Override
            public void onError(int i, String msg) {
                if (callback != null) {
                    callback.onError(i, msg);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

}
