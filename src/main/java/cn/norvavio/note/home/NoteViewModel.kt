/*
 * Holds the home screen's note-list state and hands `AnnouncementInfo` snapshots to `liveData.l`;
 * screens receive them by calling `observe`. A load runs in one of three modes. Group mode applies
 * when both `groupId` and `groupName` are non-empty, recycle-bin mode when `offset` is not -1
 * (paged in steps of 20), and all or ungrouped notes otherwise. `loadNotes` chooses among them,
 * and each loader first announces the bare category and then the `SessionManager` result tagged
 * with a `DataUpdateStrategy`. The star, delete, move, permanent-delete and recover actions
 * forward ids to `SessionManager` and announce the outcome with the affected ids; their single-id
 * forms only wrap one id in a list.
 */
package cn.norvavio.note.home

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import c5.StringUtils
import h3.Session.SessionCallback
import h3.SessionManager
import cn.norvavio.note.model.Note
import w5.CollectionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoteViewModel : ViewModel() {

    /**
     * `init` must stay below these two declarations: Kotlin runs initializers in textual order, so
     * `liveData` would still be null if `init` came first.
     */
    private var pageCategory = PageCategory.NO_GROUP
    private val liveData = MutableLiveData<AnnouncementInfo>()

    init {
        // 默认展示未分组的笔记
        liveData.l(AnnouncementInfo(pageCategory))
    }

    // 当前打开的笔记分组
    private var groupId: String? = null
    private var groupName: String? = null

    /**
     * -1 means "not in the recycle bin". Any other value is the next page start, which moves in
     * steps of 20.
     */
    private var offset = -1

    /**
     * Enters recycle-bin mode and clears the open group, so a following `loadNotes` without ids
     * stays in the recycle bin.
     */
    private fun loadRecycleBin(offset: Int, silenceRequest: Boolean) {
        this.offset = offset
        pageCategory = PageCategory.RECYCLE_BIN

        // A silent request uses `SILENCE_ALL_UPDATE` and a normal one uses `ALL_UPDATE`. The
        // choice applies only to the first page; later pages always use `ADD_DATA`.
        val dateCategory = if (silenceRequest) {
            DataUpdateStrategy.SILENCE_ALL_UPDATE
        } else {
            DataUpdateStrategy.ALL_UPDATE
        }

        liveData.l(AnnouncementInfo(pageCategory))
        groupId = null
        groupName = null

        SessionManager.getInstance().loadRecycleBin(offset, object : SessionCallback {

            override fun onPageLoaded(nextOffset: Int, noteList: MutableList<Note>?) {
                // Only page results go through `doInMain`; `onSuccess` and `onError` call
                // `liveData.l` on whatever thread `SessionManager` uses.
                doInMain {
                    // A page at offset 0 replaces the whole list, and a null list becomes empty. A
                    // later page is appended, but an empty later page is dropped.
                    if (nextOffset == 0) {
                        liveData.l(
                            AnnouncementInfo(
                                this@NoteViewModel.pageCategory,
                                noteList ?: ArrayList(),
                                dateCategory
                            )
                        )
                    } else {
                        if (CollectionUtils.isEmpty(noteList)) return@doInMain
                        liveData.l(
                            AnnouncementInfo(
                                this@NoteViewModel.pageCategory,
                                noteList ?: ArrayList(),
                                DataUpdateStrategy.ADD_DATA
                            )
                        )
                    }
                    // The offset advances only when the page matches the current offset. Example:
                    // offset 0 with a page at 0 gives offset 20; a stale page at 0 arriving when
                    // the offset is 40 is shown but does not advance. An empty later page returns
                    // before this step, so the offset stays put.
                    if (nextOffset == this@NoteViewModel.offset) {
                        this@NoteViewModel.offset += 20
                    }
                }
            }

            override fun onSuccess() {
                liveData.l(
                    AnnouncementInfo(
                        this@NoteViewModel.pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.REQUEST_SUCCESS
                    )
                )
            }

            override fun onError() {
                liveData.l(
                    AnnouncementInfo(
                        this@NoteViewModel.pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.REQUEST_FAIL
                    )
                )
            }
        })
    }

    /**
     * Leaves `offset`, `groupId` and `groupName` untouched, so `loadNotes` reaches this only when
     * no group is set and `offset` is already -1.
     */
    private fun loadAllNotes(isAll: Boolean, silenceRequest: Boolean) {
        pageCategory = if (isAll) PageCategory.ALL else PageCategory.NO_GROUP

        val updateStrategy = if (silenceRequest) {
            DataUpdateStrategy.SILENCE_ALL_UPDATE
        } else {
            DataUpdateStrategy.ALL_UPDATE
        }

        liveData.l(AnnouncementInfo(pageCategory))

        SessionManager.getInstance().loadNotes(isAll, object : SessionCallback {

            override fun onNotesLoaded(noteList: MutableList<Note>?) {
                liveData.l(AnnouncementInfo(pageCategory, noteList ?: ArrayList(), updateStrategy))
            }

        })
    }

    /**
     * Uses whatever `groupId` is stored; callers set it first through `setGroupId` or `loadNotes`.
     */
    fun loadGroupNotes(silenceRequest: Boolean) {
        pageCategory = PageCategory.GROUP

        val updateStrategy = if (silenceRequest) {
            DataUpdateStrategy.SILENCE_ALL_UPDATE
        } else {
            DataUpdateStrategy.ALL_UPDATE
        }
        liveData.l(AnnouncementInfo(pageCategory))
        SessionManager.getInstance().loadGroupNotes(groupId, object : SessionCallback {

            override fun onNotesLoaded(noteList: MutableList<Note>?) {
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        noteList ?: ArrayList(),
                        updateStrategy
                    )
                )
            }
        })
    }

    /**
     * A null or true `isReset` restarts at 0; only an explicit false continues from the stored
     * offset.
     */
    fun reloadRecycleBin(isReset: Boolean?, silenceRequest: Boolean) {
        offset = when {
            // 是否重置页数
            isReset != false -> {
                0
            }
            else -> {
                offset
            }
        }
        loadRecycleBin(offset, silenceRequest)
    }

    fun setGroupId(groupId: String?) {
        this.groupId = groupId
    }

    fun setGroupName(groupName: String?) {
        this.groupName = groupName
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    /**
     * Ids that `StringUtils.isEmpty` reports empty are ignored; any other id goes through
     * `starNotes` as a one-element list.
     */
    fun starNote(noteId: String?, status: Int) {
        if (StringUtils.isEmpty(noteId)) return
        starNotes(listOf(noteId as String), status)
    }

    /**
     * After success, status 1 announces `SOME_STAR` and any other status, e.g. 0, announces
     * `SOME_CANCEL_STAR`. Both carry the ids so observers can update just those notes.
     */
    fun starNotes(noteIds: List<String>?, status: Int) {
        if (CollectionUtils.isEmpty(noteIds)) {
            return
        }

        SessionManager.getInstance().starNotes(noteIds, status, object : SessionCallback {

            override fun onError() {
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.REQUEST_FAIL
                    )
                )
            }

            override fun onSuccess() {
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        ArrayList(),
                        if (status == 1) DataUpdateStrategy.SOME_STAR else DataUpdateStrategy.SOME_CANCEL_STAR,
                        noteIds as List<String>
                    )
                )
            }
        })
    }

    fun deleteNote(context: Context?, noteId: String?) {
        if (StringUtils.isEmpty(noteId)) return
        deleteNotes(context, listOf(noteId as String))
    }

    /**
     * A null context or empty id list does nothing. A cancelled delete announces nothing, while
     * failure and success each announce once.
     */
    fun deleteNotes(context: Context?, noteIds: List<String>?) {
        if (context == null || CollectionUtils.isEmpty(noteIds)) {
            return
        }

        SessionManager.getInstance().deleteNotes(context, noteIds, object : SessionCallback {
            
            override fun onCancel() {
            }

            override fun onError() {
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.REQUEST_FAIL
                    )
                )
            }

            override fun onSuccess() {
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.SOME_DELETE,
                        noteIds as List<String>
                    )
                )
            }
        })
    }

    fun moveNote(context: Context?, noteId: String?) {
        if (StringUtils.isEmpty(noteId)) return
        moveNotes(context, listOf(noteId as String))
    }

    /**
     * Announces only when `onNotesMoved` gives a non-null group name, and that name is sent along
     * with the moved ids.
     */
    fun moveNotes(context: Context?, noteIds: List<String>?) {
        if (CollectionUtils.isEmpty(noteIds)) {
            return
        }

        SessionManager.getInstance().moveNotes(context, noteIds, object : SessionCallback {
            override fun onNotesMoved(groupName: String?) {
                if (groupName == null) return
                liveData.l(
                    AnnouncementInfo(
                        pageCategory,
                        ArrayList(),
                        DataUpdateStrategy.SOME_MOVE,
                        noteIds as List<String>,
                        groupName
                    )
                )
            }
        })
    }

    fun realDeleteNote(context: Context?, noteId: String?) {
        if (StringUtils.isEmpty(noteId)) return
        realDeleteNotes(context, listOf(noteId as String))
    }

    /**
     * Only success is announced; no failure callback is overridden here.
     */
    fun realDeleteNotes(context: Context?, noteIds: List<String>?) {
        if (context == null || CollectionUtils.isEmpty(noteIds)) {
            return
        }

        SessionManager.getInstance().realDeleteNotes(context, noteIds, object : SessionCallback {
            override fun onSuccess() {
                liveData.l(AnnouncementInfo(
                    pageCategory,
                    ArrayList(),
                    DataUpdateStrategy.SOME_REAL_DELETE,
                    noteIds ?: ArrayList()))
            }
        })
    }

    fun recoverNote(activity: FragmentActivity?, noteId: String?) {
        if (StringUtils.isEmpty(noteId)) return
        recoverNotes(activity, listOf(noteId as String))
    }

    /**
     * Announces the group ids from the callback rather than the note ids, plus whether a group had
     * been deleted; a null list becomes empty.
     */
    fun recoverNotes(activity: FragmentActivity?, noteIds: List<String>?) {
        if (activity == null || CollectionUtils.isEmpty(noteIds)) {
            return
        }

        SessionManager.getInstance().recoverNotes(activity, noteIds, object : SessionCallback {
            override fun onNotesRecovered(hasGroupDeleted: Boolean, groupIdList: MutableList<String>?) {
                liveData.l(AnnouncementInfo(
                    pageCategory,
                    ArrayList(),
                    DataUpdateStrategy.SOME_RECOVER,
                    groupIdList ?: ArrayList(),
                    null,
                    hasGroupDeleted
                ))

            }
        })
    }

    /**
     * A non-empty `id` or `name` overwrites both group fields and sets `offset` back to -1,
     * leaving the recycle bin. Otherwise the stored state decides the mode. The order is group
     * first, then recycle bin (restarting at 0 unless `isReset` is false), then all or ungrouped
     * notes by `isAll`.
     */
    fun loadNotes(isReset: Boolean? = null, id: String = "", name: String = "",
                  isAll: Boolean, silenceRequest: Boolean = true) {
        if (!StringUtils.isEmpty(id) || !StringUtils.isEmpty(name)) {
            this.groupId = id
            this.groupName = name
            this.offset = -1
        }

        when {
            !StringUtils.isEmpty(this.groupId) && !StringUtils.isEmpty(this.groupName) -> {
                loadGroupNotes(silenceRequest)
            }
            hasOffset() -> {
                offset = when {
                    // 是否重置页数
                    isReset != false -> {
                        0
                    }
                    else -> {
                        offset
                    }
                }
                loadRecycleBin(offset, silenceRequest)
            }
            else -> {
                loadAllNotes(isAll, silenceRequest)
            }
        }
    }

    fun getGroupId(): String? {
        return groupId
    }

    fun getGroupName(): String? {
        return groupName
    }

    fun getOffset(): Int {
        return offset
    }

    private fun hasOffset(): Boolean {
        return offset != -1
    }

    /**
     * Registers on the private `liveData`, so delivery follows the owner's lifecycle.
     */
    fun observe(owner: LifecycleOwner, observer: Observer<AnnouncementInfo>) {
        liveData.observe(owner, observer)
    }

    /**
     * Work launched in `viewModelScope` is cancelled when the ViewModel is cleared, so a page
     * arriving after that is never handled.
     */
    fun doInMain(runnable: Runnable) {
        viewModelScope.launch(Dispatchers.Main) {
            runnable.run()
        }
    }
}
