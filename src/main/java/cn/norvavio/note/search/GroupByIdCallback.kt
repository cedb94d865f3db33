/*
 * Reduces a group lookup to one nullable group id for SearchHost.GroupIdCallback. A null response,
 * a non-zero code and a service error all report null.
 */
package cn.norvavio.note.search

import searchhost.SearchHost
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import cn.norvavio.note.model.NoteGroup

internal class GroupByIdCallback(private val callback: SearchHost.GroupIdCallback)
    : NoteServiceClient.ClientCallbackAdapter<NoteGroup>() {

    override fun onDeliverData(data: NoteGroup?) {
        // Only code 0 counts as success; for example, code 1 yields null even when a group id is
        // present.
        if (data != null && data.code() == 0) {
            callback.onResult(data.groupId())
        } else {
            callback.onResult(null)
        }
    }

    override fun onError(code: Int, message: String?) {
        callback.onResult(null)
    }
}
