/*
 * Implements SearchHost by handing each request to NoteServiceClient, AnalyticsTracker, or the
 * edit and preview screens. Note list, group and open requests wrap the caller's callback in a
 * small adapter, which the service calls back with the result. Sync progress is observed by
 * collecting the tracker's flow on the main dispatcher inside the caller's scope, so collection
 * stops when that scope is cancelled.
 */
package cn.norvavio.note.search

import android.app.Activity
import android.text.TextUtils
import searchhost.NoteListCallback
import searchhost.OpenNoteListener
import searchhost.SearchHost
import cn.norvavio.note.edit.EditNoteActivity
import cn.norvavio.note.home.AnalyticsTracker
import cn.norvavio.note.home.DownloadState
import cn.norvavio.note.home.NoteDownloadInfo
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import cn.norvavio.note.noteservice.down.LimitSizeTipsHelper
import cn.norvavio.note.preview.PreviewNoteActivity
import cn.norvavio.note.search.searchdialog.SyncProgressCallback
import cn.norvavio.note.model.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchHostImpl : SearchHost {
    override fun limitSize() = LimitSizeTipsHelper.limitSize

    override fun openForEdit(activity: Activity?, note: Note?, requestCode: Int) {
        EditNoteActivity.start(activity, note, requestCode)
    }

    override fun retrySync() {
        // Returns without syncing when no user is online. A sync also needs both a non-empty token
        // and a non-empty user id.
        val onlineUser = NoteServiceClient.getInstance().onlineUser ?: return
        val token = onlineUser.token()
        val userId = onlineUser.userId()
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
            // Before forcing the sync, tracks a START-state info with all counts zero under
            // "search_error". The true flag and null callback go to syncNotes unchanged.
            val fail = NoteDownloadInfo(0, 0, 0, DownloadState.START)
            AnalyticsTracker.track("search_error", fail)
            NoteServiceClient.getInstance().syncNotes(token, userId, true, null)
        }
    }

    override fun openForPreview(activity: Activity?, note: Note?, requestCode: Int) {
        PreviewNoteActivity.start(activity, note, requestCode)
    }

    override fun loadDeletedNotes(callback: NoteListCallback?) {
        NoteServiceClient.getInstance().readDeletedNotes(0, 20, DeletedNotesCallback(callback))
    }

    override fun loadAllNotes(callback: NoteListCallback?) {
        NoteServiceClient.getInstance().readAllNotes(AllNotesCallback(callback))
    }

    override fun observeSyncBodyCount(scope: CoroutineScope, callback: SyncProgressCallback) {
        // Collection suspends until the flow completes or the scope is cancelled. Each call
        // launches one more collector, and each collector keeps its own last state.
        scope.launch(Dispatchers.Main) {
            AnalyticsTracker.bodyCountFlow().collect(BodyCountCollector(callback))
        }
    }

    override fun getUserId(): String? {
        return if (NoteServiceClient.getInstance().isSignIn()) {
            NoteServiceClient.getInstance().onlineUser.userId()
        } else null
    }

    override fun loadValidNotes(callback: NoteListCallback?) {
        // The adapter hands the list to callback and drops it when callback is null.
        NoteServiceClient.getInstance().readValidNotes(ValidNotesCallback(callback))
    }

    override fun loadGroupById(id: String?, callback: SearchHost.GroupIdCallback) {
        // Both a non-zero result code and a service error reach callback as null.
        NoteServiceClient.getInstance().readGroupById(id, GroupByIdCallback(callback))
    }

    override fun openNote(id: String?, listener: OpenNoteListener?) {
        NoteServiceClient.getInstance().openNote(id, OpenNoteListenerCallback(listener))
    }

}
