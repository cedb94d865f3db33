/*
 * Forwards the success or error of opening a note to an OpenNoteListener, and does nothing when
 * the listener is null.
 */
package cn.norvavio.note.search

import searchhost.OpenNoteListener
import cn.norvavio.note.noteservice.controller.NoteServiceClient

internal class OpenNoteListenerCallback(private val listener: OpenNoteListener?) : NoteServiceClient.ClientCallbackAdapter<Void>() {

    override fun onError(code: Int, message: String?) {
        listener?.onError(code, message)
    }

    override fun onSuccess() {
        listener?.onSuccess()
    }
}
