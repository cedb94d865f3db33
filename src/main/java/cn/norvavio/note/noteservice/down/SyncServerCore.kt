/*
 * Downloads note infos, summaries and bodies from the server and hands the results to the callback
 * for storage. tryToSyncInfoAndSummary takes the notes the callback reports as needing sync and
 * compares their local and remote versions. It fetches changed infos first and then changed
 * summaries, and passes the updated SyncNote batches to onBatchSyncSuccess. Along the way it
 * records each note's remote summary version in an MMKV store. tryToLoadBody later reads that
 * store to pick notes whose body version is lower, and dealSyncBody downloads them in pages on a
 * shared executor; downloadBody then swaps each downloaded file into place under a lock, keeping a
 * backup until the swap succeeds.
 */
package cn.norvavio.note.noteservice.down

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import api.ApiResponse
import api.NoteApi

import cn.norvavio.note.home.AnalyticsTracker
import cn.norvavio.note.home.DownloadErrorCode
import cn.norvavio.note.home.DownloadState
import cn.norvavio.note.home.NoteDownloadInfo

import collection.SizedMap

import com.tencent.mmkv.MMKV

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.ceil
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import log.Logger

import cn.norvavio.note.model.UserInfo
import cn.norvavio.note.model.NoteInfo
import model.SyncNote

import response.NoteBodyListResponse
import response.NoteInfoListResponse
import response.NoteSummaryListResponse

import storage.CacheDirs

import util.CollectionUtils

/**
 * 同步服务器核心类.  处理下载笔记操作
 */
class SyncServerCore(mContext: Context, mCallback: SyncServerCallback) {

    companion object {
        private const val TAG = "SyncServerCore"
    }

    /**
     * Holds every scope started by tryToLoadBody and dealSyncBody so that cancelAllJobAboutBody
     * can cancel them together; the copy-on-write list allows iteration while other threads add
     * scopes.
     */
    private val cancelableScopeCache = CopyOnWriteArrayList<CoroutineScope>()
    /**
     * Keyed by note id. The value is the remote summary version written in dealInfoAndSummary,
     * which tryToLoadBody reads back as the version a note's body must reach.
     */
    private val mmkv = MMKV.mmkvWithID("snv_record")

    private val mContext = mContext
    private val mCallback = mCallback

    /**
     * Id of the note whose body file is being swapped in downloadBody. It is set and cleared while
     * mBodyReplaceLock is held, but getUpdatingBodyNoteId reads it without the lock, hence
     * volatile.
     */
    @Volatile
    private var mUpdatingBodyNoteId: String? = null

    /**
     * Serializes the backup-and-rename sequence in downloadBody across page jobs that run in
     * parallel on the body executor.
     */
    private val mBodyReplaceLock = ReentrantLock()

    /**
     * 将 需要同步的笔记同步到数据库
     */
    private fun addDataToDB(userId: String, list: ArrayList<SyncNote>) {
        Logger.i(TAG, "addDataToDB start, total size : ${list.size}")
        val startTime = SystemClock.elapsedRealtime()
        // Hands the list to the callback in slices of 500; for example, 1234 items give calls for
        // indexes 0..499, 500..999 and 1000..1233.
        val bunch = 500
        var i = 0
        while (i < list.size) {
            val subList = list.subList(i, min(i + bunch, list.size))
            mCallback.onBatchSyncSuccess(userId, subList)
            i += bunch
        }
        Logger.i(TAG, "addDataToDB end cost  ${SystemClock.elapsedRealtime() - startTime}")
    }

    /**
     * 获取笔记的详情以及摘要
     */
    @Throws(Exception::class)
    private fun dealInfoAndSummary(
        userId: String,
        token: String,
        needSyncNotes: List<SyncNote>,
        onFinish: () -> Unit
    ) {
        Logger.i(TAG, "dealSync size = ${needSyncNotes.size}")
        val startTime = SystemClock.elapsedRealtime()
        // Lets dealSyncInfo and dealSyncSummary find the SyncNote that matches each note id
        // returned by the server.
        val needSyncNoteMap = SizedMap<String, SyncNote>(needSyncNotes.size)
        val syncInfoNoteIds = ArrayList<String>()
        val syncTitleNoteIds = ArrayList<String>()
        for (needSyncItem in needSyncNotes) {
            val noteId = needSyncItem.summary.id
            needSyncNoteMap[noteId] = needSyncItem

            // Despite the variable names, the local version fields are compared below against
            // remoteSummaryVersion and remoteInfoVersion.
            val remoteTitleVersion = needSyncItem.summary.localVersion

            val remoteInfoVersion = needSyncItem.info.localVersion

            val realRemoteTitleVersion = needSyncItem.remoteSummaryVersion
            val realRemoteInfoVersion = needSyncItem.remoteInfoVersion

            // summary 数据 判断版本号
            // 记录远端 summary 版本号，下载 body 时与本地 body 版本号比较
            mmkv.encode(noteId, realRemoteTitleVersion)
            // A remote version of 0 is treated as absent and never queues the note. For example,
            // local 3 and remote 5 queues it, while remote 0 skips it. The MMKV record above is
            // written in every case, including 0.
            if (realRemoteTitleVersion != 0 && remoteTitleVersion != realRemoteTitleVersion) syncTitleNoteIds.add(
                noteId
            )
            // info 数据 判断版本号是否更新
            if (realRemoteInfoVersion != 0 && remoteInfoVersion != realRemoteInfoVersion) {
                syncInfoNoteIds.add(noteId)
            }
        }
        Logger.d(
            TAG,
            "syncTitleNoteIds = ${syncTitleNoteIds.size}, syncInfoNoteIds = ${syncInfoNoteIds.size}"
        )
        try {
            // Infos must be fetched before summaries: dealSyncInfo leaves notes that are also in
            // syncTitleNoteIds to dealSyncSummary, so those rows are stored once, with both info
            // and summary fields already filled.
            dealSyncInfo(userId, token, syncInfoNoteIds, syncTitleNoteIds, needSyncNoteMap)
            dealSyncSummary(userId, token, syncTitleNoteIds, needSyncNoteMap)
        } catch (e: Throwable) {
            Logger.e(TAG, "catch exp!", e)
            // onFinish runs on both the failure path and the success path, so endCallback fires
            // exactly once; the error is then rethrown to the caller of tryToSyncInfoAndSummary.
            onFinish()
            throw e
        }
        Logger.i(TAG, "dealSync cost time = ${SystemClock.elapsedRealtime() - startTime}")
        onFinish()
    }

    /**
     * 取消所有正在下载笔记内容的任务
     */
    fun cancelAllJobAboutBody(errorCode: DownloadErrorCode) {
        // With nothing registered, it returns without sending the cancel analytics report.
        if (cancelableScopeCache.isEmpty()) {
            return
        }
        for (cancelable in cancelableScopeCache) {
            cancelable.cancel()
        }
        cancelableScopeCache.clear()
        AnalyticsTracker.report(
            "[cancel_all_body_job]",
            NoteDownloadInfo(DownloadState.ERROR, errorCode)
        )
        Logger.i(TAG, "cancelAllJobAboutBody")
    }

    /**
     * 分页并发获取笔记body
     */
    suspend fun dealSyncBody(
        userId: String,
        token: String,
        totalSize: Int,
        syncBodyNoteIdPaths: Map<String, String>,
        dataMap: Map<String, NoteInfo>
    ): Boolean {
        // The page size depends on how many bodies are needed; for example, 250 ids give 20 per
        // page, which is 13 page jobs.
        val pageSize = getPageSize(syncBodyNoteIdPaths.size)
        if (syncBodyNoteIdPaths.isEmpty()) {
            Logger.i(TAG, "deal sync body return: syncBodyNoteIdPaths is empty")
            return true
        }

        val executor = SyncThreadHelper.getSyncBodyExecutor()
        // If the body executor still has tasks that have not completed, for instance from an
        // earlier load, it returns false without downloading, and tryToLoadBody then skips the
        // all_job_end report.
        if (executor.completedTaskCount < executor.taskCount) {
            Logger.i(
                TAG,
                "deal sync body return: ${executor.getCompletedTaskCount()} | ${executor.taskCount}"
            )
            return false
        }
        // Runs the page jobs on the body executor. The scope is registered so that
        // cancelAllJobAboutBody can stop the pages.
        val cancelScope = CoroutineScope(executor.asCoroutineDispatcher())
        cancelableScopeCache.add(cancelScope)
        val deferredList = ArrayList<Job>()
        val startTime = SystemClock.elapsedRealtime()
        Logger.i(
            TAG, "sync_getNoteBody, latch count = ${
                ceil(syncBodyNoteIdPaths.size.toDouble() / pageSize).toInt()
            }, list count = ${syncBodyNoteIdPaths.size}"
        )

        if (!CollectionUtils.isEmpty(syncBodyNoteIdPaths)) {
            // Shared progress record for all pages, mutated only inside synchronized(currState);
            // each analytics report receives a copy taken at that moment.
            val currState = NoteDownloadInfo(totalSize, syncBodyNoteIdPaths.size, 0, DownloadState.DOWNLOADING)
            val startState = currState.copy()
            startState.state = DownloadState.START
            AnalyticsTracker.report("sync_body_ready", startState)
            AnalyticsTracker.report("sync_body_start", currState.copy())
            val list = syncBodyNoteIdPaths.toList()
            list.chunked(pageSize).forEach {
                val job = cancelScope.launch {
                    // downloadBody exceptions are caught and turned into 0, so a failing page is
                    // counted as an error instead of failing its job.
                    val ret = async {
                        var ret = 0
                        try {
                            ret = downloadBody(userId, token, it.toMap(), dataMap)
                        } catch (e: Exception) {
                            Logger.e(TAG, "download body error ", e)
                        }
                        ret
                    }.await()
                    synchronized(currState) {
                        // A result of 0 means the page stored nothing: the request failed, no
                        // items came back, or every note was skipped. A later successful page
                        // switches the state back to DOWNLOADING, so the state follows the most
                        // recent page.
                        if (ret == 0) {
                            if (currState.state != DownloadState.ERROR)
                                currState.state = DownloadState.ERROR
                            // 代表下载失败
                            AnalyticsTracker.report("sync_body_download_error", currState.copy())
                        } else {
                            // Counts accumulate across pages; for example, pages returning 10, 0
                            // and 7 leave downloaded at 17.
                            currState.downloaded += ret
                            if (currState.state != DownloadState.DOWNLOADING)
                                currState.state = DownloadState.DOWNLOADING
                            AnalyticsTracker.report("sync_body_downloading", currState.copy())
                        }
                    }
                }
                deferredList.add(job)
            }
            // Suspends until every page job has finished, so the true result below means all pages
            // ran.
            deferredList.joinAll()
        }

        Logger.i(
            TAG, "load body done!!!!!, cost time = ${SystemClock.elapsedRealtime() - startTime}, " +
                    "executor = ${executor.isShutdown}"
        )
        return true
    }

    /**
     * 处理笔记更新的详情数据
     */
    @Throws(Exception::class)
    fun dealSyncInfo(
        userId: String,
        token: String,
        syncInfoNoteIds: List<String>,
        syncTitleNoteIds: List<String>,
        needSyncNotesMap: SizedMap<String, SyncNote>
    ) {
        Logger.i(TAG, "sync_getNoteInfos")
        val startTime = SystemClock.elapsedRealtime()
        // An empty id list returns before any request is made.
        if (CollectionUtils.isEmpty(syncInfoNoteIds)) {
            return
        }

        var response: ApiResponse? = null
        try {
            // Exceptions from the request are logged and leave response null, so they take the
            // failure branch below.
            response = NoteApi.getNoteInfos(token, syncInfoNoteIds)
        } catch (e: Throwable) {
            Logger.e(TAG, "catch exp!", e)
        }

        // 如果获取更新的详情数据出现异常，则抛出异常
        if (response == null || !response.isSuccess) {
            // The server code is reported, or -1 when there was no response. The exception stops
            // dealInfoAndSummary before dealSyncSummary runs.
            mCallback.onSyncFail(response?.code ?: -1)
            Logger.i(TAG, "sync_getNoteInfos_error")
            throw Exception("sync_getNoteInfos_error")
        }

        val noteListResponse = response!!.body as NoteInfoListResponse
        if (noteListResponse.items != null && noteListResponse.items.isNotEmpty()) {
            val resList = ArrayList<SyncNote>()
            for (ts in noteListResponse.items) {
                // Each returned id must be one that was requested; an id missing from the map
                // throws here.
                val needSyncItem = needSyncNotesMap[ts.noteId]!!
                needSyncItem.info.name = ts.name
                needSyncItem.info.createTime = ts.createTime
                needSyncItem.info.modifyTime = ts.modifyTime
                needSyncItem.info.ownerId = ts.ownerId
                needSyncItem.info.version = ts.version
                needSyncItem.info.size = ts.size
                needSyncItem.info.updatedBy = ts.updatedBy
                // Notes whose summary also changed already carry the new info fields in the shared
                // SyncNote objects, so dealSyncSummary stores them.
                if (syncTitleNoteIds.contains(ts.noteId)) {
                    // 需要同步摘要的笔记由 dealSyncSummary 入库
                    continue
                }
                resList.add(needSyncItem)
            }

            Logger.i(TAG, "start op db")
            // 更新数据库数据
            for (subList in resList.chunked(500)) {
                mCallback.onBatchSyncSuccess(userId, subList)
            }
        } else {
            // items 为 null or size = 0，则回调记录不存在
            mCallback.onSyncServerRecordNotExistError(userId, syncInfoNoteIds.iterator())
        }
        Logger.i(TAG, "sync_getNoteInfos done, cost = ${SystemClock.elapsedRealtime() - startTime}")
    }

    /**
     * 处理笔记摘要数据
     */
    @Throws(Exception::class)
    fun dealSyncSummary(
        userId: String,
        token: String,
        syncTitleNoteIds: List<String>,
        needSyncNotesMap: SizedMap<String, SyncNote>
    ) {
        Logger.i(TAG, "sync_getSummary")
        if (CollectionUtils.isEmpty(syncTitleNoteIds)) {
            return
        }

        var response: ApiResponse? = null
        try {
            Logger.i(TAG, "dealSyncSummary start");
            response = NoteApi.getNoteSummaries(token, syncTitleNoteIds)
        } catch (e: Throwable) {
            Logger.e(TAG, "catch exp!", e)
        }

        if (response == null || !response.isSuccess) {
            mCallback.onSyncFail(response?.code ?: -1)
            Logger.i(TAG, "sync_getSummary_error")
            throw Exception("sync_getSummary_error")
        }

        // Mirrors dealSyncInfo: a failed request throws, and the items fill the summary fields of
        // the matching SyncNote.
        val sumList = response.body as NoteSummaryListResponse
        if (sumList.items != null) {
            Logger.i(TAG, "get summary ret = ${sumList.items.size}")
        }
        if (sumList.items != null && sumList.items.isNotEmpty()) {
            val tempNoteList = ArrayList<SyncNote>(sumList.items.size)
            for (ts in sumList.items) {
                // Each returned id must be present in the map, or this throws.
                val needSyncItem = needSyncNotesMap[ts.noteId]!!
                needSyncItem.summary.title = ts.title
                needSyncItem.summary.abstract = ts.abstract
                needSyncItem.summary.pageCount = ts.pageCount
                needSyncItem.summary.imageCount = ts.imageCount
                needSyncItem.summary.wordCount = ts.wordCount
                needSyncItem.summary.modifyTime = ts.modifyTime
                needSyncItem.summary.createTime = ts.createTime
                tempNoteList.add(needSyncItem)
            }
            // 同步到数据库
            addDataToDB(userId, tempNoteList)
        } else {
            // An empty or null item list reports all requested ids as missing on the server.
            mCallback.onSyncServerRecordNotExistError(userId, syncTitleNoteIds.iterator())
        }
    }

    /**
     * 获取笔记内容 并存储
     * @return 返回处理的数量
     */
    fun downloadBody(
        userId: String,
        token: String,
        syncBodyNoteIdPaths: Map<String, String>,
        dataMap: Map<String, NoteInfo>
    ): Int {
        // Requests bodies for the id-to-path map. The returned items carry the path of each
        // downloaded file, which the loop below renames into place.
        val response: ApiResponse? = try {
            NoteApi.getNoteBodies(token, syncBodyNoteIdPaths)
        } catch (e: Throwable) {
            Logger.e(TAG, "catch exp!", e)
            null
        }
        // Returning 0 makes dealSyncBody count the whole page as a download error.
        if (response == null || !response.isSuccess) {
            mCallback.onSyncFail(response?.code ?: -1)
            Logger.i(TAG, "sync_getNoteError")
            return 0
        }
        val noteListResponse = response.body as NoteBodyListResponse
        // 需要更新的笔记内容不存在
        if (noteListResponse.items == null || noteListResponse.items.isEmpty()) {
            // No items means none of the requested notes' bodies exist on the server.
            mCallback.onSyncServerRecordNotExistError(userId, syncBodyNoteIdPaths.keys.iterator())
            return 0
        }

        val dataHelperList = ArrayList<NoteInfo>()
        for (time in noteListResponse.items) {
            var body: String? = null
            try {
                // The callback can veto replacing a body. The continue still runs the finally
                // block, which deletes the downloaded file; the lock is not yet held at that
                // point.
                if (!mCallback.canSyncNoteBody(time.noteId)) {
                    // 不允许更新该笔记 body 时跳过
                    mCallback.onSyncCanNotUpdateNoteBodyError(userId, time.noteId)
                    continue
                }
                // The lock is taken per note and released in finally, so the id field and the file
                // swap always refer to the same note.
                mBodyReplaceLock.lock()
                mUpdatingBodyNoteId = time.noteId
                val bodyPath = CacheDirs.toBodyPath(
                    CacheDirs.getNoteFile(mContext, userId, time.noteId)
                        .absolutePath
                )
                if (!TextUtils.isEmpty(bodyPath) && (File(bodyPath).exists())) {
                    // The backup name is the body path plus ".bat" plus the current time in
                    // milliseconds.
                    body = bodyPath + ".bat" + System.currentTimeMillis()
                    val file = File(bodyPath)
                    val newFile = File(body)
                    // 先备份原文件，失败则不更新
                    if (!file.renameTo(newFile)) {
                        mCallback.onSyncIOError(userId, time.noteId)
                        continue
                    }
                }
                val bodyFile = File(bodyPath)
                val downloadFilePath = time.path
                val downloadFile = File(downloadFilePath)
                // The downloaded file replaces the body. A note counts only if dataMap holds its
                // NoteInfo, whose body time and size are then updated for the callback.
                if (downloadFile.renameTo(bodyFile)) {
                    val index = dataMap[time.noteId]
                    if (index != null) {
                        index.bodyUpdateTime = time.updateTime
                        index.bodySize = time.size
                        dataHelperList.add(index)
                    }
                } else {
                    mCallback.onSyncIOError(userId, time.noteId)
                    // The swap failed, so the backup is renamed back to the body path and the
                    // finally delete on it finds nothing.
                    if (!TextUtils.isEmpty(body) && File(body).exists()) {
                        // 重新命名为原本的文件
                        File(body).renameTo(bodyFile)
                    }
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "catch exp!", e)
            } finally {
                // Whatever the outcome, the backup and the downloaded temp file are deleted. The
                // lock is released only if this iteration actually took it, because an early
                // continue can skip lock().
                if (!TextUtils.isEmpty(body)) {
                    // 删除临时文件
                    File(body).delete()
                }
                // 删除下载的内容
                File(time.path).delete()
                if (mBodyReplaceLock.isHeldByCurrentThread) {
                    mUpdatingBodyNoteId = null
                    mBodyReplaceLock.unlock()
                }
            }
        }
        // Called even with an empty list. The returned size is the number of notes that were
        // replaced and recorded.
        mCallback.onBatchSyncNoteCore(userId, dataHelperList)
        return dataHelperList.size
    }

    fun getUpdatingBodyNoteId(): String {
        // Empty string when no body swap is in progress.
        return mUpdatingBodyNoteId ?: ""
    }

    /**
     * 同步单个笔记内容
     * @param noteId 笔记id
     * @param path   笔记临时文件地址
     */
    fun syncNoteBody(noteId: String, path: String, token: String, userId: String): Boolean {
        // Without a stored NoteInfo the note is not requested at all.
        val coreBean = mCallback.getCoreBean(userId, noteId)
        if (coreBean == null) {
            Logger.d(TAG, "syncNoteBody error, note id : $noteId")
            return false
        }

        // The caller's path is used as the download target that downloadBody later renames into
        // place.
        val syncBodyNoteIdPath = mapOf(Pair(noteId, path))
        val dataMap = mapOf(Pair(noteId, coreBean))
        val downloadBody = downloadBody(userId, token, syncBodyNoteIdPath, dataMap)
        Logger.i(TAG, "syncNoteBody done : $downloadBody");

        // True only if this single note's body was replaced and its NoteInfo was found.
        return downloadBody == 1
    }

    /**
     * 筛选需要更新 body 的笔记并异步下载
     */
    fun tryToLoadBody(userId: String, token: String) {
        // Runs on the IO dispatcher and is registered so that cancelAllJobAboutBody also cancels
        // the selection step.
        val blockScope = CoroutineScope(Dispatchers.IO)
        cancelableScopeCache.add(blockScope)
        blockScope.launch {
            // **************************第一步生成 list**************************
            val start = SystemClock.elapsedRealtime()

            // 获取数据库中所有笔记
            val all = mCallback.getAllCoreBean()
            val list = all.toList()
            Logger.i(TAG, "tryToLoadBody  get list size = ${list.size}, cost = ${SystemClock.elapsedRealtime() - start}")
            Logger.i(TAG, "load body ready")

            // 笔记 id -> 下载临时文件路径
            val syncBodyNoteIdPaths: MutableMap<String, String> = HashMap()
            // 筛选 body 版本号低于记录版本号的笔记
            val updateEntities = list.filter {
                // Notes with no recorded version get -1. For example, bodyVersion 2 with a
                // recorded 4 is selected, while a note with nothing recorded is selected only if
                // its bodyVersion is below -1.
                val modifyTimeBody = mmkv.decodeInt(it.id, -1)
                it.bodyVersion < modifyTimeBody
            }
            // If ids repeat, the last entry for an id wins.
            val bodyDataMap = updateEntities.associateBy { it.id }

            // 据笔记 id 获取需要下载笔记body的目标地址
            for (bean in bodyDataMap.values) {
                val noteId = bean.id
                // temp path
                val bodyPath = CacheDirs.toBodyPath(
                    CacheDirs.getNoteFile(mContext, userId, noteId)
                    .absolutePath
                )

                // 确保父目录存在且为文件夹
                val tempFolder = File(bodyPath).parentFile
                if (tempFolder != null) {
                    // A plain file sitting where the directory should be is removed so that mkdirs
                    // can create the directory.
                    if (tempFolder.exists() && tempFolder.isFile) {
                        tempFolder.delete()
                    }
                    if (!tempFolder.exists()) {
                        tempFolder.mkdirs()
                    }
                }

                // Each note gets a unique download path of the body path plus ".temp" plus the
                // current time in milliseconds.
                val downloadFilePath = bodyPath + ".temp" + System.currentTimeMillis()
                syncBodyNoteIdPaths[noteId] = downloadFilePath
            }
            Logger.i(TAG, "load body start, syncBodyNoteIdPaths = ${syncBodyNoteIdPaths.size} , dataMap = ${bodyDataMap.size}")
            // 拉取笔记内容
            val judgeAllBodyDone = dealSyncBody(
                userId,
                token,
                list.size,
                syncBodyNoteIdPaths,
                bodyDataMap
            )

            // 下载都结束了
            if (judgeAllBodyDone) {
                // Reported only when dealSyncBody actually ran, that is, when the executor was not
                // busy.
                AnalyticsTracker.report("all_job_end", NoteDownloadInfo(DownloadState.END))
            }
        }
    }

    /**
     * 尝试获取笔记详情、笔记摘要信息，并存储
     */
    @Throws(Exception::class)
    fun tryToSyncInfoAndSummary(onlineUser: UserInfo, endCallback: Runnable) {
        // STAGE1 网络请求获取关键属性
        val needSyncNotes = mCallback.getNeedSyncNotes()
        // With nothing to sync, endCallback runs immediately and no request is made.
        if (needSyncNotes == null || needSyncNotes.isEmpty()) {
            Logger.i(TAG, "tryToSyncInfoOrSummary... needSyncNotes is empty")
            endCallback.run()
            return
        }

        // The start event is reported only for large syncs or when the tracker's current state is
        // ERROR.
        if (needSyncNotes.size >= LimitSizeTipsHelper.limitSize
            || AnalyticsTracker.currentState() == DownloadState.ERROR) {
            // 数量达到上限或当前处于错误状态时上报开始
            AnalyticsTracker.report(
                "[sync_info_summary_start]",
                NoteDownloadInfo(DownloadState.START)
            )
        }

        // ********************开始处理网络数据**********************
        val token = onlineUser.token
        val userId = onlineUser.id
        // dealInfoAndSummary runs endCallback once, and its exceptions propagate out of this
        // method.
        dealInfoAndSummary(
            userId,
            token,
            needSyncNotes
        ) { endCallback.run() }
    }

    /**
     * Maps the number of notes to a page size. For example, 8 notes give 3 per page, which is 3
     * jobs; 12000 notes fall into the else branch and give 100 per page.
     */
    private fun getPageSize(needSyncSize: Int): Int {
        return when (needSyncSize) {
            in 0..10 -> 3
            in 11..100 -> 10
            in 101..500 -> 20
            in 501..1000 -> 40
            in 1001..5000 -> 50
            in 5001..10000 -> 75
            else -> 100
        }
    }
}
