/*
 * Starts a note sync for the signed-in user through NoteServiceClient. It passes the user's token
 * and id, false as the third argument, and a ClientCallbackAdapter with no overrides. scheduleSync
 * just runs requestSync.
 */
package cn.norvavio.note.basesyncadapter;

import android.content.Context;

import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * Asks the note service for a sync of the signed-in user's notes; nothing happens while signed
 * out.
 */
public class SyncAdapter {

    public static void requestSync(Context context) {
        UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        if (user == null) {
            return;
        }
        NoteServiceClient.getInstance().syncNotes(user.getToken(), user.getId(), false,
                new NoteServiceClient.ClientCallbackAdapter<Void>());
    }

    public static void scheduleSync(Context context) {
        requestSync(context);
    }
}
