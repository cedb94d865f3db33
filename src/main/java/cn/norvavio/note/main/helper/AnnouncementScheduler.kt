/*
 * Shows the announcement from a BaseActivity's lifecycle scope once comb config has loaded and any
 * re-login or agreement dialog has settled. scheduleShow starts a migration-status fetch in
 * parallel, then awaits comb, login, agreement and that fetch in order under one shared time
 * limit. After the limit, dialogs still showing are waited on with no limit, while missing comb
 * config skips the announcement. Each wait turns a listener callback into a suspension and clears
 * that listener when it resumes or is cancelled.
 */
package cn.norvavio.note.main.helper

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import cn.norvavio.note.base.BaseActivity
import combconfig.CombManager
import cn.norvavio.note.main.helper.CombListener
import log.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 公告调度器
 *
 * 等待 comb 配置加载、重新登录对话框和协议对话框结束后再显示公告。
 */
object AnnouncementScheduler {

    private const val TAG = "AnnouncementScheduler"
    /**
     * Budget in milliseconds shared by all four waits together, not given to each wait.
     */
    private const val TIMEOUT = 1500L

    @JvmStatic
    fun scheduleShow(activity: Activity) {
        // Any other Activity returns without scheduling anything.
        if (activity !is BaseActivity) return

        // The coroutine is tied to the activity's lifecycle, and Main.immediate runs it without a
        // dispatch when already on the main thread.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // The fetch is a child of the outer launch, so a timeout abandons only the join below
            // and the fetch keeps running.
            val fetchJob = launchMigrationStatusFetch(this)
            // On expiry the block is cancelled and the null result is ignored; the checks below
            // decide what happens next.
            withTimeoutOrNull(TIMEOUT) {
                awaitCombReady()
                awaitLoginSettled()
                awaitAgreementSettled()
                fetchJob.join()
            }

            // 超时后仍在显示的对话框，继续等待其关闭
            if (ReLoginDialogManager.isShowing()) {
                Logger.info(TAG, "ReLogin dialog still showing after timeout, waiting")
                awaitLoginSettled()
            }
            if (AgreementDialogManager.isShowing()) {
                Logger.info(TAG, "Agreement dialog still showing after timeout, waiting")
                awaitAgreementSettled()
            }

            // Readiness is checked again because a timeout can cut awaitCombReady short.
            if (!checkCombReady()) {
                Logger.info(TAG, "Comb not ready after timeout, skip announcement")
                return@launch
            }

            // The activity may have started finishing during the waits.
            if (!activity.isFinishing) {
                Logger.info(TAG, "Showing announcement")
                AnnouncementHelper.show(activity)
            }
        }
    }

    // region Helpers

    private fun launchMigrationStatusFetch(scope: CoroutineScope): Job {
        return scope.launch {
            Logger.info(TAG, "Fetching remote migration status")
            MigrationBannerHelper.fetchMigrationStatus()
        }
    }

    private suspend fun awaitCombReady() {
        if (checkCombReady()) {
            Logger.info(TAG, "Comb already loaded")
            return
        }
        Logger.info(TAG, "Waiting for comb config")
        var listener: CombListener? = null
        try {
            // Resumes only when a load or update callback finds the config present; callbacks
            // without it keep waiting.
            suspendCancellableCoroutine<Unit> { cont ->
                val l = object : CombListener {
                    override fun onLoad(projectID: Int) {
                        Logger.info(TAG, "Comb onLoad, projectID=$projectID, hasData=${checkCombReady()}")
                        if (checkCombReady() && cont.isActive) cont.resume(Unit)
                    }

                    override fun onUpdate(projectID: Int) {
                        Logger.info(TAG, "Comb onUpdate, projectID=$projectID, hasData=${checkCombReady()}")
                        if (checkCombReady() && cont.isActive) cont.resume(Unit)
                    }
                }
                listener = l
                try {
                    CombManager.getInstance().addListener(l)
                } catch (e: Throwable) {
                    Logger.warn(TAG, "Failed to register comb listener", e)
                    // 注册失败时直接恢复，不再等待
                    if (cont.isActive) cont.resume(Unit)
                }
                // A cancellation such as the timeout unregisters the listener.
                cont.invokeOnCancellation { removeCombListener(l) }
            }
        } finally {
            // Also runs after a normal resume, so removal can happen twice; removeCombListener
            // ignores errors.
            listener?.let { removeCombListener(it) }
        }
    }

    private suspend fun awaitLoginSettled() {
        if (!ReLoginDialogManager.isShowing()) return
        Logger.info(TAG, "Waiting for re-login dialog to settle")
        suspendCancellableCoroutine<Unit> { cont ->
            ReLoginDialogManager.setOnSettledListener(Runnable {
                Logger.info(TAG, "Re-login settled")
                if (cont.isActive) cont.resume(Unit)
            })
            cont.invokeOnCancellation {
                // Cancellation clears the listener so its callback does not outlive this wait.
                ReLoginDialogManager.setOnSettledListener(null)
            }
        }
    }

    private suspend fun awaitAgreementSettled() {
        // This gate uses isSettled rather than isShowing, so it waits whenever the check has not
        // settled, even when no dialog is shown.
        if (AgreementDialogManager.isSettled()) {
            Logger.info(TAG, "Agreement check already settled")
            return
        }
        Logger.info(TAG, "Waiting for agreement check to settle")
        suspendCancellableCoroutine<Unit> { cont ->
            AgreementDialogManager.setOnSettledListener(Runnable {
                Logger.info(TAG, "Agreement settled")
                if (cont.isActive) cont.resume(Unit)
            })
            cont.invokeOnCancellation {
                AgreementDialogManager.setOnSettledListener(null)
            }
        }
    }

    private fun checkCombReady(): Boolean {
        return try {
            // Ready means the store returns a non-null config for 84774; any exception counts as
            // not ready.
            val ready = CombManager.getInstance().getStore().getConfig(84774) != null
            Logger.info(TAG, "isCombReady=$ready (MG 84774)")
            ready
        } catch (e: Throwable) {
            Logger.warn(TAG, "isCombReady check failed", e)
            false
        }
    }

    private fun removeCombListener(listener: CombListener) {
        try {
            // Errors are ignored because removal runs from cleanup paths that may run more than
            // once.
            CombManager.getInstance().removeListener(listener)
        } catch (e: Throwable) {
        }
    }

    // endregion
}
