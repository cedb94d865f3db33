/*
 * Hooks that a sync runner calls to get the notes and user to sync, to ask whether a note body may
 * be replaced, and to report start, per-note success, failures and the end of a run.
 */
package cn.norvavio.note.noteservice.down;

import cn.norvavio.note.model.NoteSyncBean;
import cn.norvavio.note.model.UserInfo;

import java.util.Iterator;
import java.util.List;

public interface SyncServerCallback {

    List<NoteSyncBean> getNeedSyncNotes();

    UserInfo getOnlineUser();

    boolean canSyncNoteBody(String noteId);

    void onSyncCanNotUpdateNoteBodyError(String userId, String noteId);

    void onSyncFail(int code);

    void onSyncSuccess(NoteSyncBean bean);

    /**
     * The iterator walks every id of a request whose response came back empty.
     */
    void onSyncServerRecordNotExistError(String userId, Iterator<String> iterator);

    void onSyncIOError(String userId, String noteId);

    void onSyncStart();
    void onSyncOver();
}
