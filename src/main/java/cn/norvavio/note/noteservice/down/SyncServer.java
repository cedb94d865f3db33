/*
 * Contract for queuing note sync, running one pass, and reporting which note's body is being
 * written.
 */
package cn.norvavio.note.noteservice.down;

import cn.norvavio.util.http.ResponseFailException;

public interface SyncServer {

    String getUpdatingBodyNoteId();

    void requestSync();

    void sync() throws ResponseFailException;

}
