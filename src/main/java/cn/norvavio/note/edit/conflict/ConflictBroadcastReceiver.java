/*
 * Listens for conflict-note broadcasts and, when the reported path is exactly this receiver's note
 * file for the current user, starts a ConflictResolveTask with the session and note name given at
 * construction. While a task started here is still running, further broadcasts are ignored, so at
 * most one task runs per receiver.
 */
package cn.norvavio.note.edit.conflict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.norvavio.note.core.NoteSession;

import g3.CacheDirs;

import t2.ConflictResolveTask;

import u1.NoteDirProvider;

/**
 * 笔记冲突提示广播
 */
public class ConflictBroadcastReceiver extends BroadcastReceiver {


    private NoteSession session;
    private String noteName;
    ConflictResolveTask conflictTask;


    public ConflictBroadcastReceiver(NoteSession session, String noteName) {
        this.session = session;
        this.noteName = noteName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //冲突解决
        if (intent.getAction()
                .equals("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE")) {
            // A task that is still running makes the whole broadcast a no-op; a finished one is
            // replaced below.
            if (conflictTask != null && conflictTask.isRunning()) {
                return;
            }

            String conflictNotePath = intent
                    .getStringExtra("cn.norvavio.note.noteservice.NOTE_CONFLICT_PATH");

            if (TextUtils.isEmpty(conflictNotePath)) {
                return;
            }

            // This substring check is a quick filter; the exact path test below still decides.
            if (!conflictNotePath.contains(noteName)) {
                return;
            }

            // The note file for the current user id is normalized before comparing, and the
            // broadcast path must match it exactly.
            if (!CacheDirs.normalizePath((CacheDirs.getNoteFile(context, NoteDirProvider.getUserId(), noteName).getAbsolutePath()))
                    .equals(conflictNotePath)) {
                return;
            }

            conflictTask = new ConflictResolveTask(context, session,
                    conflictNotePath, noteName);
            conflictTask.start();
        }
    }
}
