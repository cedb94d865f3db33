/*
 * Holds the migration banner state for the whole process in a StateFlow and tracks which visible
 * state still waits to be shown. setState publishes a change and marks new or reappearing
 * non-hidden states as pending. The view reports back through onBannerDisplayed, which clears the
 * pending mark, records the shown state and fires onStateChanged once per pending state. The other
 * function fields are only stored here, for callers to set and call.
 */
package cn.norvavio.note.home

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * DB 迁移横幅状态观察者
 * 这里只负责状态管理
 */
object MigrationBannerObserver {
    
    /**
     * 横幅状态
     */
    enum class BannerState {
        HIDDEN,      // 隐藏
        PRE_MIGRATION,   // 迁移前引导横幅
        POST_MIGRATION,  // 迁移后横幅
        OTHER_DEVICE_MIGRATED, // 其他终端已开启迁移
        SERVICE_TERMINATED     // 已被终止服务
    }
    
    // 当前状态 StateFlow，默认隐藏
    private val stateFlow = MutableStateFlow(BannerState.HIDDEN)
    
    // 是否处于活跃状态，默认为 false
    @Volatile
    var isActive: Boolean = false
        set(value) {
            field = value
        }
    
    // 上次显示的状态（用于检测状态变化）
    private var lastDisplayedState: BannerState? = null
    
    // 正在等待显示的状态（在显示前记录，显示后清空）
    private var pendingDisplayState: BannerState? = null

    var showAction: (() -> Unit)? = null
    var hideAction: (() -> Unit)? = null

    var showHandler: ((Context) -> Unit)? = null
    var hideHandler: ((Context) -> Unit)? = null

    // 回调：当状态改变时通知（参数：状态）
    // 统一处理：只有状态变化时才回调
    var onStateChanged: (((BannerState) -> Unit)?) = null

    // 判断是否可以显示
    var canShow: (() -> Boolean)? = null

    /**
     * A read-only view of stateFlow; new collectors get the current value at once.
     */
    val state: StateFlow<BannerState> = stateFlow
    
    /**
     * 记录横幅已显示的状态（仅处理正在等待显示的状态）
     */
    fun onBannerDisplayed(displayedState: BannerState) {
        // The second of two calls with the same state returns here, because the first call cleared
        // pendingDisplayState; onStateChanged fires once.
        if (displayedState == BannerState.HIDDEN) {
            return
        }
        // 只有当 pendingDisplayState 等于参数时才处理
        if (pendingDisplayState != displayedState) {
            return
        }
        // 清空 pendingDisplayState，表示状态已处理
        pendingDisplayState = null
        // 记录当前显示的状态
        lastDisplayedState = displayedState
        // 通知状态变化
        onStateChanged?.invoke(displayedState)
    }

    /**
     * 更新横幅状态
     */
    fun setState(newState: BannerState) {
        // 如果状态没有变化，不发布（避免重复发布相同状态）
        val oldState = stateFlow.value
        // Repeated states are dropped, so setting POST_MIGRATION twice marks it pending only once.
        if (oldState == newState) {
            return
        }
        
        // 更新状态
        stateFlow.value = newState
        
        // 如果新状态是 HIDDEN，清空 pendingDisplayState（隐藏时无需显示）
        if (newState == BannerState.HIDDEN) {
            pendingDisplayState = null
            return
        }

        // 如果之前状态是 HIDDEN（之前没有横幅显示），或者状态变化了，设置 pendingDisplayState 等待显示
        // 注意：如果之前显示的是 OTHER_DEVICE_MIGRATED，然后退出再进入，状态变成了 HIDDEN，现在又变成了 OTHER_DEVICE_MIGRATED，应该认为是状态变化
        val wasHidden = oldState == BannerState.HIDDEN
        // For example, if PRE_MIGRATION was shown and the state changes to POST_MIGRATION,
        // POST_MIGRATION becomes pending. Going HIDDEN and then PRE_MIGRATION again also makes it
        // pending, even though it equals lastDisplayedState, because wasHidden is true.
        if (newState != lastDisplayedState || wasHidden) {
            pendingDisplayState = newState
        }
        // 如果状态未变化（且之前显示过），不设置 pendingDisplayState，不触发显示逻辑
    }
}
