package cn.norvavio.note.search

import searchhost.NoteListCallback
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import model.NoteData

/**
 * Passes the delivered valid-note list, which may be null, straight to the callback.
 */
internal class ValidNotesCallback(private val callback: NoteListCallback?)
    : NoteServiceClient.ClientCallbackAdapter<List<NoteData>>() {


    override fun onDeliverData(data: List<NoteData>?) {
        this.callback?.onNotes(data)
    }

}
