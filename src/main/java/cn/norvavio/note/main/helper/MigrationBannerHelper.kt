/*
 * Decides which migration banner state to show and connects the banner's callbacks to migration
 * actions. init stores the application context, assigns the callbacks on MigrationBannerObserver,
 * registers a Comb listener and computes a first state. After that, Comb loads and updates,
 * dismissals and remote status fetches all go through refreshState, which runs computeBannerState
 * and pushes the result to the observer. Persistent state lives in the MMKV store
 * "migration_state", keyed by the logged-in user id when there is one and by a bare key otherwise,
 * so the same read can give a different answer after login or logout. The callbacks are only
 * assigned inside init, so it must run before the banner relies on them.
 */
package cn.norvavio.note.main.helper

import cn.norvavio.note.model.UserInfo
import android.app.Application
import android.content.Context
import cn.norvavio.note.MigrationConfirmDialog
import cn.norvavio.note.home.MigrationBannerObserver
import cn.norvavio.note.me.PrivacyPolicyActivity
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import com.tencent.mmkv.MMKV
import comb.CombClient
import combapi.CombUpdateListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * 迁移状态 Banner 展示逻辑层。
 *
 * 负责：
 * - 判断迁移完成状态（委托 [MigrationStatusChecker]）
 * - 根据条件计算当前 Banner 状态
 * - 驱动 MigrationBannerObserver
 * - 处理 Banner 的点击 / 关闭回调
 * - 启动迁移
 */
object MigrationBannerHelper {

    private const val TAG = "MigrationBanner"

    private var contextRef: WeakReference<Context>? = null

    /** 统一迁移状态检查器 */
    private val statusChecker: MigrationStatusChecker = MigrationStatusChecker.Default()

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later
     * fetchRemoteStatusAsync calls can still launch, and all of that work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 初始化。
     */
    @JvmStatic
    fun init(app: Application) {
        // Only the application context is kept, behind a weak reference, so this singleton holds
        // no Activity.
        contextRef = WeakReference(app.applicationContext)
        MigrationApiClient.init(app)

        // 关闭按钮：上报并记录关闭
        MigrationBannerObserver.showAction = {
            MigrationAnalytics.trackEvent("top_banner_close")
            dismissBanner()
        }
        // This handler acts only while the observer is active. It clears isActive first, so a
        // repeated call does nothing, and then fetches remote status if migration is enabled.
        MigrationBannerObserver.hideAction = {
            if (MigrationBannerObserver.isActive) {
                MigrationBannerObserver.isActive = false
                if (MigrationResultHandler.isMigrationEnabled()) {
                    fetchRemoteStatusAsync()
                }
            }
        }

        // 点击回调：服务终止时交给结果处理，否则启动迁移
        MigrationBannerObserver.showHandler = { ctx ->
            val currentState = MigrationBannerObserver.state.value
            if (currentState == MigrationBannerObserver.BannerState.SERVICE_TERMINATED) {
                // A terminated service never starts a migration: the click is only tracked and
                // handed to the result handler.
                MigrationAnalytics.trackBannerClick(currentState)
                MigrationResultHandler.onServiceTerminatedClick(ctx)
            } else {
                // The start event is tracked before the click event, and the migration flow may
                // first show a privacy confirmation dialog.
                MigrationAnalytics.trackMigrationStart()
                MigrationAnalytics.trackBannerClick(currentState)
                startMigration(ctx)
            }
        }

        // 关闭回调（弹窗上下文）
        MigrationBannerObserver.hideHandler = { ctx ->
            MigrationAnalytics.trackHideClick(MigrationBannerObserver.state.value)
            MigrationResultHandler.onHideClick(ctx)
        }

        // 状态变化监听：仅用于上报埋点
        MigrationBannerObserver.stateListener = { newState ->
            MigrationAnalytics.trackStateChange(newState)
        }

        // canShow 谓词：返回迁移是否已完成
        MigrationBannerObserver.canShow = {
            isMigrationComplete
        }

        // 注册 Comb 回调
        registerCombListener()

        // 初次计算状态
        refreshState()
    }

    // ============ 迁移完成截止线 ============

    /**
     * 获取当前登录用户 ID，用于按用户隔离迁移状态缓存。
     */
    private fun currentUserId(): String? {
        // Any Throwable thrown while reading the online user is treated as no user, so every
        // per-user key falls back to its bare form.
        val user: UserInfo? = try {
            NoteServiceClient.getInstance().onlineUser
        } catch (e: Throwable) {
            null
        }
        return user?.userId
    }

    private fun migratedNoteCountKey(): String {
        val uid = currentUserId()
        // Example: user id abc gives migrated_note_count_abc, while a null or empty id gives
        // migrated_note_count.
        return if (uid.isNullOrEmpty()) "migrated_note_count" else "migrated_note_count_$uid"
    }

    /**
     * 统一的迁移完成判定。
     *
     * - 本设备已标记完成 → true
     * - **未登录** → false
     * - **已登录** + 服务端确认笔记已迁移 → true
     */
    @JvmStatic
    val isMigrationComplete: Boolean
        get() {
            // 读取 MMKV 缓存，异常时视为未完成
            val isDone = isDeviceMigrationDone()
            // A local done flag settles the answer without consulting the status checker.
            if (isDone) return true

            val userId = currentUserId()
            // The server status can only be asked with a user id, so an anonymous device counts as
            // complete only through its local flag.
            if (userId.isNullOrEmpty()) return false

            return statusChecker.getStatus(userId) == MigrationStatusChecker.Status.MIGRATED
        }

    /**
     * 判断 Banner 是否被用户主动关闭且仍在不再展示的天数窗口内。
     */
    private fun isBannerDismissed(): Boolean {
        return try {
            val mmkv = MMKV.mmkvWithID("migration_state")
            val dismissDate = mmkv.decodeString(dismissDateKey(), "") ?: ""
            if (dismissDate.isEmpty()) return false

            val windowDays = MigrationResultHandler.dismissWindowDays()
            // A window of zero or less turns suppression off, so the banner is not hidden by an
            // old dismissal.
            if (windowDays <= 0) return false

            val daysSinceDismiss = MigrationResultHandler.daysSince(dismissDate)
            // Example: with a 7-day window, a dismissal 3 days ago gives 3 < 7 and the banner
            // stays hidden; at 7 days it returns. A storage error counts as not dismissed.
            daysSinceDismiss < windowDays
        } catch (e: Throwable) {
            false
        }
    }

    private fun dismissDateKey(): String {
        val uid = currentUserId()
        return if (uid.isNullOrEmpty()) "banner_dismiss_date" else "banner_dismiss_date_$uid"
    }

    private fun isCombAvailable(): Boolean {
        return try {
            // Availability means only that this config module is present; its service_terminated
            // value is read later in isServiceTerminated.
            CombClient.getInstance().config.getModule(84774) != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Recomputes the banner whenever Comb loads or updates its config, because both availability
     * and the termination switch come from it. The int argument is ignored.
     */
    private class CombListener : CombUpdateListener {
        override fun onLoad(i: Int) {
            Logger.info(TAG, "Comb onLoad, refreshing banner state")
            refreshState()
        }

        override fun onUpdate(i: Int) {
            Logger.info(TAG, "Comb onUpdate, refreshing banner state")
            refreshState()
        }
    }

    private fun registerCombListener() {
        try {
            // A registration failure is only logged, and the banner then changes only through the
            // other refreshState callers.
            CombClient.getInstance().registerListener(CombListener())
        } catch (e: Throwable) {
            Logger.error(TAG, "Failed to register comb listener", e)
        }
    }

    private fun isDeviceMigrationDone(): Boolean {
        return try {
            val mmkv = MMKV.mmkvWithID("migration_state")
            // Reads the per-user or the anonymous done flag, depending on who is logged in at this
            // moment, and defaults to false.
            mmkv.decodeBool(migrationDoneKey(), false)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 标记当前登录用户在本设备已完成迁移。
     */
    @JvmStatic
    fun markDeviceMigrationDone() {
        val userId = currentUserId()
        // Nothing is written without a user id; the anonymous flag is set only by
        // markAnonymousMigrationDone after the server confirms.
        if (userId.isNullOrEmpty()) return
        try {
            val mmkv = MMKV.mmkvWithID("migration_state")
            // This key matches migrationDoneKey for the same user, so isDeviceMigrationDone sees
            // it at once. No refreshState follows, so the banner updates on the next refresh.
            mmkv.encode("device_migration_done_$userId", true)
            Logger.info(TAG, "Marked device migration done for $userId")
        } catch (e: Throwable) {
            Logger.error(TAG, "Failed to mark device migration done", e)
        }
    }

    @JvmStatic
    fun refreshState() {
        // All banner state changes made here reach the observer through this call.
        val newState = computeBannerState()
        Logger.info(TAG, "refreshState: $newState")
        MigrationBannerObserver.updateState(newState)
    }

    /**
     * 启动迁移流程。未同意隐私协议时先显示确认弹窗 → 用户确认 → 执行迁移。
     */
    fun startMigration(context: Context) {
        Logger.info(TAG, "startMigration")
        // Agreement is checked on each click. Once onConfirm stores it, later clicks go straight
        // to MigrationExecutor without the dialog.
        val hadAgreed = cn.norvavio.note.base.util.PrivacyAgreementUtil.hasAgreed()
        if (!hadAgreed) {
            val dlg = MigrationConfirmDialog(context)
            dlg.setCallback(object : MigrationConfirmDialog.ConfirmCallback {
                override fun onPrivacyPolicy() {
                    PrivacyPolicyActivity.start(context)
                }

                override fun onConfirm() {
                    // 确认即视为同意隐私协议
                    cn.norvavio.note.base.util.PrivacyAgreementUtil.setAgreed()
                    cn.norvavio.note.base.util.PrivacyAgreementUtil.onAgreed(context)
                    MigrationExecutor.startMigration(context)
                }
            }).setAutoDismiss(true).show()
        } else {
            MigrationExecutor.startMigration(context)
        }
    }

    /**
     * 记录用户关闭事件。
     */
    fun dismissBanner() {
        try {
            val mmkv = MMKV.mmkvWithID("migration_state")
            val dateKey = MigrationResultHandler.today()
            // Stores today's date under the per-user key, then recomputes so that
            // isBannerDismissed hides the banner immediately.
            mmkv.encode(dismissDateKey(), dateKey)
            Logger.info(TAG, "Banner dismissed: $dateKey")
            refreshState()
        } catch (e: Throwable) {
            Logger.error(TAG, "Failed to record banner dismiss", e)
        }
    }

    /**
     * 计算当前应展示的 Banner 状态。
     */
    fun computeBannerState(): MigrationBannerObserver.BannerState {
        // 前置：Comb 配置不可用 → 隐藏
        if (!isCombAvailable()) {
            // The checks run in priority order and the first match wins. A missing Comb module
            // hides the banner before the migration switch is even read.
            return MigrationBannerObserver.BannerState.HIDDEN
        }

        // 前置：迁移开关已关闭 → 隐藏
        if (!MigrationResultHandler.isMigrationEnabled()) {
            return MigrationBannerObserver.BannerState.HIDDEN
        }

        // 前置：用户已关闭 Banner 且尚未到期重新显示 → 隐藏
        if (isBannerDismissed()) {
            return MigrationBannerObserver.BannerState.HIDDEN
        }

        // 前置：service_terminated 开关已开启
        if (isServiceTerminated) {
            // Termination outranks every migration sub-state but is checked after dismissal, so a
            // dismissed banner stays hidden even when the service is terminated.
            return MigrationBannerObserver.BannerState.SERVICE_TERMINATED
        }

        return resolveBannerState()
    }

    /**
     * 根据服务端迁移状态和本地状态决定 Banner 展示哪种子状态。
     */
    fun resolveBannerState(): MigrationBannerObserver.BannerState {
        // Repeated here because this public method can be called without computeBannerState's
        // earlier checks.
        if (isServiceTerminated) {
            return MigrationBannerObserver.BannerState.SERVICE_TERMINATED
        }

        val userId = currentUserId()

        // 未登录：根据本设备是否已完成迁移区分 PRE_MIGRATION / POST_MIGRATION
        if (userId.isNullOrEmpty()) {
            // When logged out, the bare done flag alone separates before from after migration,
            // since the server check needs a user id.
            return if (isDeviceMigrationDone()) {
                MigrationBannerObserver.BannerState.POST_MIGRATION
            } else {
                MigrationBannerObserver.BannerState.PRE_MIGRATION
            }
        }

        // 已登录：通过 MigrationStatusChecker 判断服务端迁移状态
        val status = statusChecker.getStatus(userId)
        // If the server reports MIGRATED, the local flag separates this device (POST_MIGRATION)
        // from another device having migrated (OTHER_DEVICE_MIGRATED). Any other status maps to
        // PRE_MIGRATION.
        return when {
            status == MigrationStatusChecker.Status.MIGRATED -> {
                if (isDeviceMigrationDone()) {
                    MigrationBannerObserver.BannerState.POST_MIGRATION
                } else {
                    MigrationBannerObserver.BannerState.OTHER_DEVICE_MIGRATED
                }
            }
            else -> {
                // 其他状态 → 未迁移
                MigrationBannerObserver.BannerState.PRE_MIGRATION
            }
        }
    }

    // ============ 迁移 API ============

    /**
     * 异步拉取远端迁移状态并刷新界面。
     */
    @JvmStatic
    fun fetchRemoteStatusAsync() {
        // Refreshes once immediately from local values, then again after the background fetch
        // finishes inside fetchRemoteStatus.
        refreshState()
        scope.launch {
            fetchRemoteStatus()
        }
    }

    /**
     * 拉取远端迁移状态（挂起函数）。
     *
     * 已登录用户通过 [MigrationStatusChecker] 判断；
     * 未登录匿名用户通过导入任务状态判断。
     */
    suspend fun fetchRemoteStatus() {
        val userId = currentUserId()
        // The branch is chosen by the login state at the moment of the call.
        if (!userId.isNullOrEmpty()) {
            // 已登录：使用统一 Checker
            fetchRemoteStatusLoggedIn(userId)
        } else {
            // 未登录：导入任务状态查询
            fetchRemoteStatusAnonymous()
        }
        // Runs after either branch so that newly saved counts and flags reach the banner.
        refreshState()
    }

    /**
     * 拉取远端迁移状态（已登录场景）。
     *
     * 委托 [MigrationStatusChecker] 拉取，已迁移时保存 noteCount。
     */
    private suspend fun fetchRemoteStatusLoggedIn(userId: String) {
        val result = statusChecker.fetchStatus(userId)
        // Only a MIGRATED result writes the count, and saveMigratedNoteCount further drops counts
        // of zero or less.
        if (result.status == MigrationStatusChecker.Status.MIGRATED) {
            saveMigratedNoteCount(result.noteCount)
        }
    }

    /**
     * 拉取远端迁移状态（匿名场景）。
     *
     * 用保存的 importId 查询导入任务状态，服务端返回成功时保存 noteCount，
     * 本地尚未标记完成时才标记。
     */
    private suspend fun fetchRemoteStatusAnonymous() {
        val isAlreadyDone = isDeviceMigrationDone()
        // Without a saved import id there is nothing to query, and the method returns with no
        // changes.
        val importId = MigrationExecutor.savedImportId ?: return
        try {
            // withContext runs the request on IO whatever dispatcher fetchRemoteStatus is called
            // from.
            val status = withContext(Dispatchers.IO) {
                MigrationApiClient.getImportStatus(importId)
            }
            Logger.info(TAG, "Anonymous import status: ${status.status}, importId=$importId, alreadyDone=$isAlreadyDone")
            // Only the exact status string "success" counts. Any other value, or a caught error,
            // leaves local state untouched.
            if (status.status == "success") {
                saveMigratedNoteCount(status.successNotes)
                // 服务端成功时才标记本地（本地已 done 时不覆盖）
                if (!isAlreadyDone) {
                    markAnonymousMigrationDone()
                }
            }
        } catch (e: Throwable) {
            Logger.error(TAG, "Failed to query anonymous import status", e)
        }
    }

    /**
     * 标记匿名用户迁移完成（仅内部使用，须来自服务端确认）。
     */
    private fun markAnonymousMigrationDone() {
        try {
            val mmkv = MMKV.mmkvWithID("migration_state")
            // The bare key equals migrationDoneKey when there is no user, which is how the
            // anonymous branch of isDeviceMigrationDone reads it.
            mmkv.encode("device_migration_done", true)
            Logger.info(TAG, "Marked anonymous migration done (server confirmed)")
        } catch (e: Throwable) {
            Logger.error(TAG, "Failed to mark anonymous migration done", e)
        }
    }

    private fun migrationDoneKey(): String {
        val uid = currentUserId()
        return if (uid.isNullOrEmpty()) "device_migration_done" else "device_migration_done_$uid"
    }

    /**
     * 检查 Comb service_terminated 开关。
     *
     * Comb 配置可用时将结果缓存到 MMKV 键 "service_terminated_cached"，
     * 配置不可用或读取失败时回退到该缓存。
     *
     * @return true 表示服务已终止
     */
    val isServiceTerminated: Boolean
        get() {
            // 尝试获取 MMKV 缓存，异常时不使用缓存
            var sp: MMKV? = null
            // If MMKV cannot be opened, sp stays null: caching is skipped and every fallback
            // becomes false.
            try {
                sp = MMKV.mmkvWithID("migration_state")
            } catch (e: Throwable) { /* 缓存不可用时将降级 */ }

            return try {
                val setting = CombClient.getInstance().config.getModule(84774)
                // A present module decides the answer and its value is cached. An absent module or
                // any error falls back to the last cached value, which is false if nothing was
                // ever cached.
                if (setting != null) {
                    val terminated = setting.getBoolean("service_terminated", false)
                    sp?.encode("service_terminated_cached", terminated)
                    terminated
                } else {
                    sp?.decodeBool("service_terminated_cached", false) ?: false
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "Failed to check service_terminated", e)
                sp?.decodeBool("service_terminated_cached", false) ?: false
            }
        }

    /**
     * [isServiceTerminated] 的别名。
     */
    fun checkServiceTerminated(): Boolean = isServiceTerminated

    /**
     * 获取已迁移的笔记数量。
     */
    val migratedNoteCount: Int
        get() = try {
            // Returns 0 when no count is stored for the current key or the read fails.
            MMKV.mmkvWithID("migration_state").decodeInt(
                migratedNoteCountKey(), 0
            )
        } catch (e: Throwable) {
            0
        }

    /**
     * 保存已迁移的笔记数量。
     */
    fun saveMigratedNoteCount(count: Int) {
        // Counts of zero or less are dropped, so a stored positive count is never replaced by an
        // empty result. Write errors are ignored and leave the previous value in place.
        if (count <= 0) return
        try {
            MMKV.mmkvWithID("migration_state").encode(migratedNoteCountKey(), count)
        } catch (e: Throwable) {
        }
    }
}
