/*
 * Runs a one-shot note migration from an Activity, showing a progress dialog and doing all the
 * work on a shared IO coroutine scope. startMigration checks preconditions, resets the per-run
 * fields and launches a single job. That job counts notes and then takes one of two paths: an
 * only_cloud start call, or local_zip, which exports, encrypts and uploads an archive, or resumes
 * a chunked upload recorded earlier. Both paths end in onMigrationSuccess, and any throwable ends
 * in handleError. The volatile fields carry per-run state between the worker coroutine and the
 * UI-thread callbacks, and MigrationStateStore persists importId, resume state and data snapshots
 * across runs.
 */
package cn.norvavio.note.main.helper

import logging.Logger
import crypto.CryptoHelper
import android.app.Activity
import android.content.Context
import android.os.StatFs
import cn.norvavio.cp.util.CpUtil
import cn.norvavio.note.R
import cn.norvavio.note.base.util.ToastUtil
import cn.norvavio.note.base.util.UserFileUtil
import cn.norvavio.note.db.NoteDatabase
import cn.norvavio.note.me.NoteExporter
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import cn.syvofen.support.base.utils.KNetwork
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 迁移执行入口
 *
 * 编排完整迁移流程：弹窗 → 打包 → 上传 → 弹出公告/成功
 *
 * 逻辑：
 * 1. 已登录 + 无待上传数据 → only_cloud（不打包，只调 /start）
 * 2. 未登录 + 笔记数=0 → 数据为空
 * 3. 其他 → local_zip（打包加密上传）
 * 有待上传时强制本地打包兜底，防止数据丢失
 */
internal object MigrationExecutor {

    /**
     * SupervisorJob keeps the scope usable after one migration fails or is cancelled, so later
     * runs and the fire-and-forget cancelImport call can still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateStore = MigrationStateStore()
    /**
     * The uploader shares this stateStore, so chunk progress it records is what getResumeState
     * reads on the next run.
     */
    private val uploader = MigrationUploader(stateStore)

    /**
     * Holds the current run; startMigration refuses to start while it is active, so at most one
     * migration runs at a time.
     */
    private var job: Job? = null

    /**
     * Written on the IO coroutine and read by the dialog's cancel action on the main thread, which
     * is why it is volatile; it stays null until an upload or start call returns an id.
     */
    @Volatile
    private var importId: String? = null

    /**
     * User key captured when a run starts, so persisted state is read and written under the same
     * user even if the login changes mid-run.
     */
    @Volatile
    private var sessionId: String? = null

    /**
     * Read by the encryption success report; it is set once the note count query finishes.
     */
    @Volatile
    private var noteCount: Int = 0

    /**
     * A fresh tracking id is made for every run and is handed to the result screen.
     */
    @Volatile
    private var trackingId: String? = null

    /**
     * Set to "local_zip" or "only_cloud" once a path is chosen and attached to the overall
     * analytics reports; it is still null if the run ends before a path is chosen.
     */
    @Volatile
    private var migrationSource: String? = null

    /**
     * 获取已保存的 importId
     */
    fun getSavedImportId(): String? {
        // Reads under the current user key, not the key captured by a running session.
        return stateStore.getImportId(stateStore.getUserKey())
    }

    /**
     * 检查用户是否有待上传数据
     */
    fun hasPendingUploads(context: Context, dbUserId: String): Boolean {
        val db = NoteDatabase.getInstance(context)
        val noteDao = db.noteDao
        val attachmentDao = db.attachmentDao
        // Sums five pending counts, so any single pending item makes the result true; for example
        // 0 inserts, 2 updates, 0 deletes, 0 group changes and 1 attachment gives 3.
        val count = noteDao.countPendingInserts(dbUserId) +
                noteDao.countPendingUpdates(dbUserId) +
                noteDao.countPendingDeletes(dbUserId) +
                noteDao.countPendingGroupChanges(dbUserId) +
                attachmentDao.countPending(dbUserId)
        Logger.i(TAG, "Pending upload count for $dbUserId: $count")
        return count > 0
    }

    fun startMigration(context: Context) {
        // The dialog and the later runOnUiThread calls need an Activity, so an application context
        // is rejected here.
        if (context !is Activity) {
            Logger.w(TAG, "startMigration requires Activity context")
            return
        }

        // 无网络时直接提示，不显示迁移弹窗
        if (!KNetwork.isNetworkAvailable(context)) {
            ToastUtil.showToast(R.string.migration_no_network)
            return
        }

        // Checked before any field is reset, so a second tap cannot wipe the ids of a run that is
        // still going.
        if (job?.isActive == true) {
            Logger.w(TAG, "Migration already in progress")
            return
        }

        // Clears the previous run's results so the cancel action and success handler never see
        // stale ids.
        importId = null
        noteCount = 0
        trackingId = MigrationAnalytics.newTrackingId()
        migrationSource = null

        // 记录本次迁移使用的用户 key
        sessionId = stateStore.getUserKey()

        val dialog = MigrationProgressDialog(context).apply {
            // Cancelling reports user_abort here; handleError later sees the cancellation and only
            // dismisses the dialog, so the abort is not reported a second time as a failure.
            setCancelAction {
                Logger.i(TAG, "Migration cancelled by user")
                MigrationAnalytics.reportOverall("user_abort", migrationSource)
                MigrationAnalytics.flush()
                job?.cancel()
                MigrationApiClient.cancelCurrentCall()

                // 清理 importId 并取消服务端导入
                importId?.let { id ->
                    stateStore.clearImportId(sessionId)
                    scope.launch { MigrationApiClient.cancelImport(id) }
                }
            }
            setPrimaryAction { AnnouncementHelper.showPrompt(context) }
            setSecondaryAction {
                MigrationAnalytics.flush()
            }
        }
        dialog.show(MigrationProgressDialog.Mode.PACKING, -1)

        // The worker keeps only the application context and a weak reference, so a long upload
        // does not keep the Activity alive.
        val appContext = context.applicationContext
        val activityRef = WeakReference(context)

        job = scope.launch {
            try {
                // 0. 清理可能存在的旧的未完成迁移连接记录
                MigrationApiClient.evictStaleConnections()

                val userId = NoteServiceClient.getInstance().userId
                val isLoggedIn = !userId.isNullOrEmpty()
                // Not-logged-in users are queried with an empty user id.
                val dbUserId = userId ?: ""

                // 查询笔记数
                val noteCount = queryNoteCount(appContext, dbUserId)
                MigrationExecutor.noteCount = noteCount

                // 未登录 + 笔记数=0 → 数据为空，弹窗切换为无数据状态
                if (!isLoggedIn && noteCount == 0) {
                    Logger.i(TAG, "Not logged in and no valid note data, abort migration")
                    MigrationAnalytics.reportResult("fail", "data_empty", 0)
                    activityRef.get()?.let { activity ->
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            activity.runOnUiThread {
                                // The Activity is checked again inside the posted block because it
                                // may finish between posting and running.
                                val safeActivity = activityRef.get() ?: return@runOnUiThread
                                if (!safeActivity.isFinishing && !safeActivity.isDestroyed) {
                                    dialog.mode = MigrationProgressDialog.Mode.NO_DATA
                                }
                            }
                        }
                    }
                    return@launch
                }
                // Stops here if the user cancelled while the count query ran.
                ensureActive()

                // 更新弹窗笔记条数
                withContext(Dispatchers.Main) {
                    dialog.updateNoteCount(noteCount)
                }

                // 3. 判断走 only_cloud 还是 local_zip
                // 已登录 + 无待上传 → only_cloud
                // 已登录 + 有待上传 → local_zip（兜底）
                // 未登录 → local_zip（兜底，保护未登录数据）
                val useOnlyCloud = isLoggedIn && !hasPendingUploads(appContext, dbUserId)

                ensureActive()
                if (useOnlyCloud) {
                    Logger.i(TAG, "Logged in, no pending upload, only_cloud")
                    executeMigrationOnlyCloud(activityRef, dialog)
                } else {
                    executeMigrationLocalZip(activityRef, appContext, dialog)
                }
            } catch (e: Throwable) {
                handleError(activityRef, dialog, e)
            }
        }
    }

    /**
     * Any database error counts as zero notes, which for a not-logged-in user ends the run as data
     * empty.
     */
    private fun queryNoteCount(context: Context, userId: String): Int {
        return try {
            val db = NoteDatabase.getInstance(context)
            db.noteDao.countByUser(userId)
        } catch (_: Throwable) {
            0
        }
    }

    private fun getSessionIdOrDefault(): String {
        // Falls back to the current user key when no session key was captured.
        return sessionId ?: stateStore.getUserKey()
    }

    // ==================== 磁盘空间检查 ====================

    /**
     * 检查可用磁盘空间是否足够（至少需要 备份文件大小*2 或 10MB，取较大值）
     * 在打包前预检
     */
    private fun checkDiskSpace(context: Context) {
        try {
            // The backup size is measured from this user's migration directory, which is missing
            // on a first run and then counts as 0 bytes.
            val safeId = UserFileUtil.sanitize(
                NoteServiceClient.getInstance().userId
            )
            val userDir = File(UserFileUtil.getMigrationDir(context), safeId)
            val backupSize = if (userDir.exists()) {
                userDir.walkTopDown().sumOf { it.length() }
            } else 0L

            // Worked example: an 8 MB backup needs max(16 MB, 10 MB) = 16 MB free, while a 3 MB
            // backup needs max(6 MB, 10 MB) = 10 MB.
            val minRequired = maxOf(backupSize * 2, 10L * 1024 * 1024) // 至少 10MB
            val availableBytes = StatFs(context.filesDir.absolutePath).availableBytes

            if (availableBytes < minRequired) {
                throw InsufficientDiskSpaceException()
            }
        } catch (e: InsufficientDiskSpaceException) {
            throw e
        } catch (e: Throwable) {
            // 检查异常不阻塞迁移，记录日志后继续
            Logger.w(TAG, "Failed to check disk space, continue migration", e)
        }
    }

    /**
     * Extends IOException, so handleError has to test for it before the network cases to report
     * storage_full.
     */
    class InsufficientDiskSpaceException : IOException("Insufficient disk space")

    // ==================== local_zip 流程（打包→上传） ====================

    private suspend fun executeMigrationLocalZip(
        activityRef: WeakReference<Activity>,
        appContext: Context,
        dialog: MigrationProgressDialog
    ) {
        migrationSource = "local_zip"

        // 3a. 检查是否已有 importId
        val userId = getSessionIdOrDefault()
        /**
         * A stored importId counts as done only if the data has not changed since the snapshot
         * saved on the last run.
         */
        val cachedImportId = stateStore.getImportId(userId)
        val dataChanged = stateStore.hasDataChanged(appContext, userId)
        if (!cachedImportId.isNullOrEmpty() && !dataChanged) {
            Logger.i(TAG, "Already uploaded and no data change, skip, importId=$cachedImportId")
            importId = cachedImportId
            onMigrationSuccess(activityRef, dialog)
            return
        }
        /**
         * Data changed since the last upload, so the old import id no longer matches the local
         * notes and is dropped before a new upload.
         */
        if (!cachedImportId.isNullOrEmpty()) {
            Logger.i(TAG, "Data changed since last upload, clearing stale importId=$cachedImportId")
            stateStore.clearImportId(sessionId)
        }

        // 3b. 检查是否有未完成的上传任务（断点续传）
        val resumeState = stateStore.getResumeState(userId)
        if (resumeState != null) {
            // A resume needs unchanged data and the archive still on disk; otherwise the recorded
            // chunks would describe a different file.
            if (!dataChanged && File(resumeState.zipPath).exists()) {
                Logger.i(TAG, "Resuming upload: uploadId=${resumeState.uploadId}")
                val zipFile = File(resumeState.zipPath)
                val totalSize = zipFile.length()
                val uploadedBytes = MigrationApiClient.calculateUploadedBytes(
                    totalSize, resumeState.uploadedChunks
                )
                // coerceAtLeast(0) keeps the estimate from going negative; for example, 120 MB
                // total with 80 MB uploaded estimates time for 40 MB.
                val remainingSeconds = MigrationProgressDialog.estimateSeconds(
                    (totalSize - uploadedBytes).coerceAtLeast(0)
                )
                withContext(Dispatchers.Main) {
                    dialog.mode = MigrationProgressDialog.Mode.UPLOADING
                    dialog.updateEstimatedTime(remainingSeconds)
                }
                resumeUpload(activityRef, appContext, dialog, resumeState, zipFile)
                return
            }
            // 数据已变更或压缩包不存在，清理残留续传状态后重新上传
            Logger.i(TAG, "Discarding stale resume state (dataChanged=$dataChanged)")
            // Deleting the stale archive and its state makes sure the export below starts fresh
            // and the next run does not try to resume it.
            deleteZip(File(resumeState.zipPath))
            stateStore.clearResumeState(userId)
        }

        // 4. 打包（打包前做磁盘空间预检）
        coroutineContext.ensureActive()
        checkDiskSpace(appContext)
        /**
         * A null result means there was nothing to export; the run then falls back to only_cloud
         * instead of failing.
         */
        val zipFile = NoteExporter.exportZip(appContext)
        if (zipFile == null) {
            Logger.i(TAG, "No notes to export, fallback to only_cloud")
            MigrationAnalytics.reportResult("fail", "data_empty")
            executeMigrationOnlyCloud(activityRef, dialog)
            return
        }
        // 记录导出时数据快照（用于下次迁移判断数据是否变化）
        stateStore.saveDataSnapshot(appContext, userId)
        Logger.i(TAG, "ZIP created: ${zipFile.absolutePath}, size=${zipFile.length()}")

        // 4b. 获取加密密钥并加密压缩包
        coroutineContext.ensureActive()
        val keyResponse = MigrationApiClient.requestEncryptionKey()
        Logger.i(TAG, "Encryption key obtained, sessionId=${keyResponse.sessionId}")

        coroutineContext.ensureActive()
        val decryptedPassword = CryptoHelper.decryptKey(
            keyResponse.encryptedPassword, CpUtil.getPS("migration_encrypt_key")
        )
        /**
         * A missing key becomes a GeneralSecurityException so handleError reports it as
         * encrypt_error with the encryption failure message.
         */
        if (decryptedPassword.isNullOrEmpty()) {
            throw GeneralSecurityException("Failed to decrypt encryption key")
        }
        /**
         * The encrypted copy sits next to the archive with an .enc suffix added to its name.
         */
        val encryptedFile = File(zipFile.parent, "${zipFile.name}.enc")
        try {
            try {
                if (!CryptoHelper.encryptFile(decryptedPassword, zipFile.absolutePath, encryptedFile.absolutePath)) {
                    throw GeneralSecurityException("encryptFile returned false")
                }
            } catch (e: IOException) {
                // IO errors while encrypting are wrapped so they are reported as encryption
                // failures rather than network or unknown errors.
                throw GeneralSecurityException("Encrypt IO failed: ${e.message}", e)
            }
            Logger.i(TAG, "ZIP encrypted: ${encryptedFile.absolutePath}, size=${encryptedFile.length()}")
            MigrationAnalytics.reportResult("success", noteCount = noteCount)
            // The plain archive is only removed after encryption has succeeded.
            deleteZip(zipFile) // 加密成功后清理原始 ZIP
            coroutineContext.ensureActive()
            val uploadSeconds = MigrationProgressDialog.estimateSeconds(encryptedFile.length())

            withContext(Dispatchers.Main) {
                dialog.mode = MigrationProgressDialog.Mode.UPLOADING
                dialog.updateEstimatedTime(uploadSeconds)
            }
        } catch (e: GeneralSecurityException) {
            deleteZip(encryptedFile)
            throw e
        }

        // 5. 根据大小选择直传或分片上传（传入 sessionId）
        try {
            // 50 MiB is 52,428,800 bytes; a file of exactly that size goes direct, while a 60 MB
            // file is uploaded in chunks tied to the user id.
            importId = if (encryptedFile.length() <= 50L * 1024 * 1024) {
                uploader.uploadDirect(activityRef, dialog, encryptedFile, keyResponse.sessionId)
            } else {
                uploader.uploadChunked(activityRef, dialog, encryptedFile, userId, keyResponse.sessionId)
            }
            Logger.i(TAG, "Import started, importId=$importId")
            deleteZip(encryptedFile)
        } catch (e: GeneralSecurityException) {
            deleteZip(encryptedFile)
            throw e
        }

        // 7. 清除续传状态
        stateStore.clearResumeState(userId)

        coroutineContext.ensureActive()
        onMigrationSuccess(activityRef, dialog)
    }

    // ==================== only_cloud 流程（不打包，只调 start） ====================

    private suspend fun executeMigrationOnlyCloud(
        activityRef: WeakReference<Activity>,
        dialog: MigrationProgressDialog
    ) {
        migrationSource = "only_cloud"

        // Null once the Activity is gone; the cached-id check and the snapshot save are then
        // skipped.
        val appContext = activityRef.get()?.applicationContext
        val userId = getSessionIdOrDefault()

        // only_cloud 的 start 也要保护 importId 逻辑
        val cachedImportId = stateStore.getImportId(userId)
        // Same reuse rule as local_zip: a stored id with unchanged data is treated as already
        // done, without another start call.
        if (!cachedImportId.isNullOrEmpty() && appContext != null && !stateStore.hasDataChanged(appContext, userId)) {
            Logger.i(TAG, "only_cloud: no data change since last success, skip, importId=$cachedImportId")
            importId = cachedImportId
            onMigrationSuccess(activityRef, dialog)
            return
        }
        if (!cachedImportId.isNullOrEmpty()) {
            Logger.i(TAG, "only_cloud: data changed, clearing stale importId=$cachedImportId")
            stateStore.clearImportId(sessionId)
        }

        withContext(Dispatchers.Main) {
            dialog.mode = MigrationProgressDialog.Mode.UPLOADING
            dialog.updateEstimatedTime(-1)
        }

        // 记录 only_cloud 时的数据快照
        appContext?.let { stateStore.saveDataSnapshot(it, userId) }

        importId = MigrationApiClient.startImport()
        Logger.i(TAG, "only_cloud import started, importId=$importId")

        coroutineContext.ensureActive()
        onMigrationSuccess(activityRef, dialog)
    }

    // ==================== 断点续传 ====================

    private suspend fun resumeUpload(
        activityRef: WeakReference<Activity>,
        appContext: Context,
        dialog: MigrationProgressDialog,
        resumeState: MigrationStateStore.ResumeState,
        zipFile: File
    ) {
        val userId = getSessionIdOrDefault()
        try {
            // Completes the remaining chunks using the saved upload state and returns the import
            // id.
            importId = uploader.resumeChunkedUpload(activityRef, dialog, resumeState, zipFile, userId)
            Logger.i(TAG, "Resumed upload completed, importId=$importId")

            // 6. 清理
            deleteZip(zipFile)
            stateStore.clearResumeState(userId)

            coroutineContext.ensureActive()

            onMigrationSuccess(activityRef, dialog)
        } catch (e: Exception) {
            // 续传失败时重置后重新打包上传
            if (e is MigrationApiClient.UploadExpiredException || e is MigrationApiClient.MigrationApiException) {
                Logger.w(TAG, "Resume upload failed (${e.message}), restart from scratch")
                stateStore.clearResumeState(userId)
                deleteZip(zipFile)
                coroutineContext.ensureActive()
                // No loop is possible: the resume state was just cleared, so local_zip goes
                // straight to a fresh export.
                executeMigrationLocalZip(activityRef, appContext, dialog)
            } else {
                throw e
            }
        }
    }

    // ==================== 成功/失败处理 ====================

    private fun onMigrationSuccess(
        activityRef: WeakReference<Activity>,
        dialog: MigrationProgressDialog
    ) {
        // 标记设备级别迁移完成
        MigrationBannerHelper.markDeviceMigrationDone()

        Logger.i(TAG, "Migration completed successfully")
        MigrationAnalytics.reportOverall("all_success", migrationSource)
        // Captured before posting to the UI thread, because a new startMigration resets these
        // fields.
        val capturedImportId = importId
        val capturedTrackingId = trackingId

        // 持久化保存 importId
        capturedImportId?.let { stateStore.saveImportId(sessionId, it) }

        activityRef.get()?.let { ctx ->
            if (!ctx.isFinishing && !ctx.isDestroyed) {
                ctx.runOnUiThread {
                    val activity = activityRef.get() ?: return@runOnUiThread
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        MigrationBannerHelper.refreshState()
                        // While the cancel-confirm dialog is open, the result is held back until
                        // the user picks continue, so the two dialogs never stack.
                        if (dialog.isCancelDialogShowing()) {
                            // 成功弹窗替换进度弹窗
                            dialog.dismiss()
                            dialog.setCancelDialogContinueAction {
                                val safeActivity = activityRef.get() ?: return@setCancelDialogContinueAction
                                AnnouncementHelper.showResult(safeActivity, capturedImportId, capturedTrackingId)
                            }
                        } else {
                            dialog.dismiss()
                            activityRef.get()?.let {
                                AnnouncementHelper.showResult(it, capturedImportId, capturedTrackingId)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun handleError(
        activityRef: WeakReference<Activity>,
        dialog: MigrationProgressDialog,
        e: Throwable
    ) {
        // The job flag also catches runs cancelled from the dialog whose exception is not a
        // CancellationException, for example an aborted network call.
        if (e is CancellationException || job?.isCancelled == true) {
            Logger.i(TAG, "Migration cancelled")
            activityRef.get()?.let { ctx ->
                if (!ctx.isFinishing && !ctx.isDestroyed) {
                    ctx.runOnUiThread {
                        val activity = activityRef.get() ?: return@runOnUiThread
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            dialog.dismiss()
                        }
                    }
                }
            }
            return
        }
        Logger.e(TAG, "Migration failed", e)

        // 上报失败原因
        val isStorageFull = e is InsufficientDiskSpaceException
        // Checks run top-down, so the low-space IOException is classed before any network cause.
        val failReason = when {
            isStorageFull -> "storage_full"
            e is UnknownHostException || e is ConnectException -> "network_error"
            e is SocketTimeoutException -> "timeout"
            e is GeneralSecurityException -> "encrypt_error"
            else -> "unknown"
        }
        // 存储不足或加密失败时补报加密结果
        if (isStorageFull || e is GeneralSecurityException) {
            MigrationAnalytics.reportResult("fail", failReason)
        }
        // The message is cut to 200 characters before it is reported.
        MigrationAnalytics.reportOverall("all_fail", migrationSource, failReason, e.message?.take(200))
        MigrationAnalytics.flush()

        val failMsgRes = when {
            e is InsufficientDiskSpaceException -> R.string.migration_disk_full
            // A timeout is reported to analytics as timeout but shows the same no-network message
            // to the user.
            e is UnknownHostException || e is ConnectException || e is SocketTimeoutException -> R.string.migration_no_network
            e is GeneralSecurityException -> R.string.migration_encrypt_failed
            else -> R.string.migration_upload_failed
        }
        activityRef.get()?.let { ctx ->
            if (!ctx.isFinishing && !ctx.isDestroyed) {
                ctx.runOnUiThread {
                    val activity = activityRef.get() ?: return@runOnUiThread
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if (dialog.isCancelDialogShowing()) {
                            // 替换进度弹窗显示失败按钮
                            dialog.dismiss()
                            dialog.setCancelDialogCancelActionDefaults()
                            // Retry reruns startMigration; by the time the user taps it this
                            // coroutine has ended, so the active-job guard lets the new run start.
                            dialog.setCancelDialogContinueAction {
                                val safeActivity = activityRef.get() ?: return@setCancelDialogContinueAction
                                MigrationAnalytics.onRetry()
                                startMigration(safeActivity)
                            }
                        } else {
                            // Without the confirm dialog open, every dialog is closed and only a
                            // toast is left.
                            dialog.dismissAll()
                            ToastUtil.showToast(failMsgRes)
                        }
                    }
                }
            }
        }
    }

    // ==================== 工具方法 ====================

    private fun deleteZip(file: File) {
        // Used for both plain and encrypted archives; cleanup errors are logged and swallowed so
        // they never change the run's outcome.
        try {
            if (file.exists()) {
                file.delete()
                Logger.i(TAG, "Cleaned up ZIP: ${file.absolutePath}")
            }
        } catch (e: Throwable) {
            Logger.w(TAG, "Failed to cleanup ZIP", e)
        }
    }

    private const val TAG = "MigrationExecutor"
}
