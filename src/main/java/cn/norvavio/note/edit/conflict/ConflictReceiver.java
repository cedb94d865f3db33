/*
 * Listens for the note service's conflict broadcast and opens a ConflictDialog for the current
 * note. It passes the conflict path from the intent and the note directory given at construction.
 * A broadcast that arrives while the previous dialog is still showing is ignored, and one with a
 * missing or empty path opens nothing.
 */
package cn.norvavio.note.edit.conflict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvavio.note.core.NoteCore;

public class ConflictReceiver extends BroadcastReceiver {
    private NoteCore noteCore;
    private String notePath;

    /**
     * Holds the last dialog opened so that later broadcasts can check whether it is still showing.
     */
    ConflictDialog conflictDialog;

    public ConflictReceiver(NoteCore doc, String noteDir) {
        noteCore = doc;

        notePath = noteDir;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE")) {
           if(conflictDialog != null && conflictDialog.isDialogShowing()) {
               // the conflict dialog is already showing
               return;
           }

            String noteId = intent.getStringExtra("cn.norvavio.note.noteservice.NOTE_CONFLICT_PATH");

            if(noteId != null && noteId.length() > 0) {
                conflictDialog = new ConflictDialog(context, noteCore, noteId, notePath);

                conflictDialog.showDialog();
            }
        }
    }
}
