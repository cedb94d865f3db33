/*
 * Passes a list of deleted notes from the note service straight to a NoteListCallback, even when
 * the list is null; a null callback drops the result.
 */
package cn.norvavio.note.search

import searchhost.NoteListCallback
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import cn.norvavio.note.model.Note

internal class DeletedNotesCallback(private val callback: NoteListCallback?)
    : NoteServiceClient.ClientCallbackAdapter<List<Note>>() {


    override fun onDeliverData(data: List<Note>?) {
        this.callback?.onNotes(data)
    }

}
