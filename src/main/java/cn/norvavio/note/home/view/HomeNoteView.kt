/*
 * Drives the note home screen around a NoteListAdapter. It looks up the banner, empty-state, list
 * and refresh views under rootView, and forwards pull-to-refresh, load-more, retry and snackbar
 * actions to NoteOperator. Item taps and long presses become note opening or multi-select changes.
 * Results come back through onDataUpdate and updateBack2Home, which change the adapter by strategy
 * or by request code and then call updateEmptyView. The banner text is rebuilt from bannerState in
 * showMigrationBanner and again in applyTheme. The init block must run initListAndRefresh before
 * applyTheme, because applyTheme reads the adapter and the empty views that method binds.
 */
package cn.norvavio.note.home.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import bridge.MultiSelectCallback
import bridge.NoteService
import bridge.SessionManager

import cn.norvavio.note.base.ITheme
import cn.norvavio.note.base.ITheme.FillingColor
import cn.norvavio.note.base.ITheme.TxtColor
import cn.norvavio.note.base.util.DisplayUtil
import cn.norvavio.note.base.util.LayoutUtil
import cn.norvavio.note.base.util.ToastUtil
import cn.norvavio.note.home.AnalyticsTracker
import cn.norvavio.note.home.AnnouncementInfo
import cn.norvavio.note.home.BannerTextBuilder
import cn.norvavio.note.home.DataUpdateStrategy
import cn.norvavio.note.home.DimenKeys
import cn.norvavio.note.home.DownloadState
import cn.norvavio.note.home.LayoutKeys
import cn.norvavio.note.home.MigrationBannerObserver
import cn.norvavio.note.home.MigrationBannerObserver.BannerState
import cn.norvavio.note.home.NoteDownloadInfo
import cn.norvavio.note.home.NoteListAdapter
import cn.norvavio.note.home.NoteSettings
import cn.norvavio.note.home.PageCategory
import cn.norvavio.note.home.StringKeys
import cn.norvavio.note.home.ThemeColorKeys
import cn.norvavio.note.home.ThemeIconKeys
import cn.norvavio.note.home.ViewIds
import cn.norvavio.note.ui.WrapLinearLayoutManager
import cn.norvavio.note.ui.refresh.layout.SmartRefreshLayout
import cn.norvavio.note.ui.shadow.ShadowLayout
import cn.syvofen.support.base.utils.KNetwork
import cn.syvofen.support.ui.circleloadingview.CircleLoaderView

import footer.HomeRefreshFooter
import header.HomeRefreshHeader

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.q0_2

import cn.norvavio.note.model.Note

import refresh.RefreshSource

/**
 * 笔记首页视图：持有迁移横幅、笔记列表、下拉刷新与状态视图的引用，控制它们的显示状态，
 * 并响应列表项的点击与长按。
 *
 * 业务操作委托给 [NoteOperator]，多选状态通过 [multiSelectCallback] 通知宿主。
 */
class HomeNoteView(
    private val activity: Activity,
    val rootView: View,                      // 根视图，用于 findViewById 和 SnackBar 定位
    val noteOperator: NoteOperator,          // 业务操作接口
    private val multiSelectCallback: MultiSelectCallback?, // 多选状态回调
) : NoteListAdapter.OnItemClickListener, NoteListAdapter.OnItemLongClickListener {

    // ---- Banner ----
    private val migrationBanner: FrameLayout? = rootView.findViewById(ViewIds.migrationBanner)
    private val bannerContent: LinearLayout? = rootView.findViewById(ViewIds.bannerContent)
    private val bannerIcon: ImageView? = rootView.findViewById(ViewIds.bannerIcon)
    private val bannerText: TextView? = rootView.findViewById(ViewIds.bannerText)
    private val bannerClose: ImageView? = rootView.findViewById(ViewIds.bannerClose)
    /**
     * Last state passed to showMigrationBanner, HIDDEN included, and null until the first call.
     * applyTheme replays any non-hidden state so the banner picks up new colors.
     */
    private var bannerState: BannerState? = null
    /**
     * Close-button setting the banner text was last laid out for, and null before the first
     * layout. measureBannerText trusts the TextView's measured width only when this matches the
     * requested setting, because a different button layout changes the usable width.
     */
    private var bannerFitFlag: Boolean? = null

    // ---- 空态视图 ----
    private val shadowLayout: ShadowLayout? = rootView.findViewById(ViewIds.shadowLayout)
    /**
     * Spinner, title, retry action and icon live inside shadowLayout. showLoading, showError and
     * updateNoteCount switch them as a group.
     */
    private val loadingView: CircleLoaderView? = rootView.findViewById(ViewIds.loadingView)
    private val emptyTitle: TextView? = rootView.findViewById(ViewIds.emptyTitle)
    private val emptyAction: TextView? = rootView.findViewById(ViewIds.emptyAction)
    private val emptyIcon: ImageView? = rootView.findViewById(ViewIds.emptyIcon)

    // ---- 列表 + 下拉刷新 ----
    private var refreshLayout: SmartRefreshLayout? = null
    /**
     * These references are assigned in initListAndRefresh, which runs first in init. They stay
     * null when the layout lacks the ids, and every use goes through safe calls.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * A single adapter is shared by clicks, multi-select, theming and data updates. Most public
     * methods here return null or false when it is absent.
     */
    private var listAdapter: NoteListAdapter? = null
    private var emptyContainer: View? = null
    private var emptyHint: TextView? = null
    private var emptyImage: ImageView? = null
    /**
     * Bottom action bar shown only while multi-select mode is on. enterMultiSelectMode and
     * exitMultiSelectMode switch it together with the host's own bottom bar.
     */
    private var multiSelectBar: View? = null

    // ---- 初始化 ----

    init {
        // 初始化列表与下拉刷新
        initListAndRefresh()
        // 初始化 Banner 子视图
        initBanner()
        // 初始化空态子视图
        initEmptyViews()
        // 应用初始主题
        applyTheme()
    }

    /**
     * 初始化迁移横幅：设置链接点击、关闭按钮事件。
     */
    private fun initBanner() {
        // 链接文案支持点击
        bannerText?.movementMethod = LinkMovementMethod.getInstance()
        // 透明高亮色，避免点击链接时出现高亮背景
        bannerText?.highlightColor = Color.TRANSPARENT
        // 关闭按钮点击事件，委托给业务方处理
        bannerClose?.setOnClickListener { onBannerActionClick(it) }
    }

    /**
     * 横幅关闭按钮点击回调。
     * 实际逻辑由 [MigrationBannerObserver.showAction] 注册的回调处理。
     */
    private fun onBannerActionClick(view: View) {
        // The handler is read from the shared observer at click time, so a handler registered
        // after this view was built still applies. With none set, the click does nothing.
        MigrationBannerObserver.showAction?.invoke()
    }

    /**
     * 初始化笔记列表与下拉刷新逻辑。
     * 同时完成视图引用绑定：emptyContainer/emptyHint/emptyImage/multiSelectBar。
     */
    private fun initListAndRefresh() {
        // 创建适配器并注册 item 回调
        listAdapter = NoteListAdapter().apply {
            // This view implements both listener interfaces, so item taps land in onItemClick and
            // onItemLongClick below.
            setOnItemClickListener(this@HomeNoteView)
            setOnItemLongClickListener(this@HomeNoteView)
            // The list configuration is taken from the operator once, at construction. Nothing in
            // this class reads it again.
            setListConfig(noteOperator.getListConfig())
            // 根据设置切换列表样式
            if (NoteSettings.isCompactMode()) useCompactMode() else useNormalMode()
        }
        // emptyContainer: 空列表遮罩
        emptyContainer = rootView.findViewById(ViewIds.emptyContainer)
        // Bound here, before applyTheme runs in init, so theme colors reach these views on the
        // first pass.
        emptyHint      = rootView.findViewById(ViewIds.emptyHint)
        emptyImage     = rootView.findViewById(ViewIds.emptyImage)
        // multiSelectBar: 多选底部工具栏
        multiSelectBar = rootView.findViewById(ViewIds.multiSelectBar)
        // 初始化 RecyclerView 基础配置
        recyclerView = rootView.findViewById(ViewIds.noteList)
        recyclerView?.layoutManager = WrapLinearLayoutManager(activity)
        // 禁用默认动画
        recyclerView?.itemAnimator = null
        recyclerView?.adapter = listAdapter
        // Fixed size tells RecyclerView that content changes do not resize the list view itself,
        // so it can skip a full relayout on item changes.
        recyclerView?.setHasFixedSize(true)
        // 不预缓存屏幕外的 item
        recyclerView?.setItemViewCacheSize(0)
        // ---- 下拉刷新 ----
        refreshLayout = rootView.findViewById(ViewIds.refreshLayout)
        refreshLayout?.isEnabled = true
        // 自定义头部与底部
        refreshLayout?.setRefreshHeader(HomeRefreshHeader(activity))
        refreshLayout?.setRefreshFooter(HomeRefreshFooter(activity))
        // 刷新事件
        refreshLayout?.setOnRefreshListener { onRefresh(it) }
        // 触底加载更多
        refreshLayout?.setOnLoadMoreListener { onLoadMore(it) }
        // 初始禁用加载更多
        refreshLayout?.setEnableLoadMore(false)
        // 手指抬起或取消时通知适配器
        recyclerView?.setOnTouchListener { v, e -> onRecyclerTouch(v, e); false }
    }

    /**
     * 顶部下拉刷新回调。
     */
    private fun onRefresh(@Suppress("UNUSED_PARAMETER") it: RefreshSource) {
        // prepareRefresh runs before the request is made. The first loadNotes argument is true
        // here, while onLoadMore passes false.
        noteOperator.prepareRefresh()
        noteOperator.loadNotes(true, false)
    }

    /**
     * 底部加载更多回调。
     */
    private fun onLoadMore(@Suppress("UNUSED_PARAMETER") it: RefreshSource) {
        // Requests the next page with the first argument false. Load-more starts disabled and is
        // turned on only by setRefreshEnabled(true) or by exitMultiSelectMode when the list is
        // empty.
        noteOperator.loadNotes(false, false)
    }

    /**
     * 列表触摸事件处理：ACTION_UP / ACTION_CANCEL 时转交给适配器。
     */
    private fun onRecyclerTouch(view: View, event: MotionEvent) {
        // Only the end of a gesture is forwarded. The listener always returns false, so
        // RecyclerView still handles scrolling and item clicks itself.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            listAdapter?.onTouchEnd(event.action)
        }
    }

    /**
     * 初始化空态相关 UI：重试按钮点击。
     */
    private fun initEmptyViews() {
        emptyAction?.setOnClickListener { onEmptyRetry(it) }
    }

    /**
     * 空态视图：重试按钮点击事件。
     * 网络可用则重新拉取数据，否则提示无网络。
     */
    private fun onEmptyRetry(view: View?) {
        // Retry depends on connectivity. With a network it logs a home_error event carrying a
        // START record with zero counts and asks the operator to sync. Without one, only a toast
        // is shown and no request is made.
        if (KNetwork.isNetworkAvailable(activity)) {
            AnalyticsTracker.track("home_error", NoteDownloadInfo(0, 0, 0, DownloadState.START))
            noteOperator.syncNotes(true)
        } else {
            ToastUtil.show(StringKeys.noNetwork)
        }
    }

    /** 调用外部注册的横幅次要操作处理器。 */
    private fun invokeHideHandler() {
        // The handler is passed the activity. When none is registered, the secondary link does
        // nothing.
        MigrationBannerObserver.hideHandler?.invoke(activity)
    }

    /** 调用外部注册的横幅主要操作处理器。 */
    private fun invokeShowHandler() {
        // The handler is passed the activity. When none is registered, the primary link does
        // nothing.
        MigrationBannerObserver.showHandler?.invoke(activity)
    }

    /**
     * 计算横幅文字可用宽度（像素）。
     * 已完成测量且上次按相同的按钮状态排版时使用视图实际宽度，否则按屏幕尺寸估算。
     * @param textView 横幅文字 TextView
     * @param showAction 是否显示关闭按钮
     */
    private fun measureBannerText(textView: TextView, showAction: Boolean): Int {
        // 视图实际宽度扣掉左右 padding
        val width = textView.width - textView.paddingStart - textView.paddingEnd
        // The screen-based estimate is computed on every call, even when the measured width ends
        // up being returned.
        val availableWidth = measureAvailableWidth(textView, showAction)
        // Example: before any layout bannerFitFlag is null, so the estimate wins. Later, with the
        // flag true and the TextView laid out 600 px wide with 16 px padding per side, a call with
        // showAction true returns 568.
        return if (width <= 0 || bannerFitFlag != showAction) availableWidth else width
    }

    // ---- SnackBar ----

    /**
     * SnackBar 操作按钮回调：将这些 id 交给业务方处理并关闭 SnackBar。
     */
    private fun onSnackBarDelete(ids: List<String>, snackBar: PopupWindow, @Suppress("UNUSED_PARAMETER") view: View) {
        // Passes the ids of the notes just removed to restoreNotes. The popup then closes at once
        // instead of waiting for the timer set in showSnackBar.
        noteOperator.restoreNotes(ids)
        snackBar.dismiss()
    }

    /**
     * 关闭 SnackBar 回调。
     */
    private fun onSnackBarDismiss(snackBar: PopupWindow, @Suppress("UNUSED_PARAMETER") view: View) {
        snackBar.dismiss()
    }

    // ---- 多选 ----

    /**
     * 多选状态变化：切换指定项的选中状态，并通知宿主选中数量与是否全选。
     */
    private fun notifySelectionChanged(pos: Int) {
        // A negative position skips the toggle but still reports the counts to the host.
        if (pos >= 0) {
            listAdapter?.toggleSelection(pos)
        }
        // The count is null when there is no adapter, and all-selected falls back to false in that
        // case.
        multiSelectCallback?.onSelectionChanged(listAdapter?.getSelectedCount(), listAdapter?.isAllSelected() == true)
    }

    // ---- 列表项回调 ----

    /** 列表项点击：多选模式下切换选中，否则打开对应笔记。 */
    override fun onItemClick(view: View, position: Int): Boolean {
        // In multi-select mode a tap only toggles selection. Position -1 is reported as unhandled.
        if (listAdapter?.isMultiSelectMode() == true) {
            if (position != -1) {
                notifySelectionChanged(position)
                return true
            }
            return false
        }
        // The source is set before the note lookup, so it is recorded even when the tap opens
        // nothing.
        SessionManager.getInstance().setSource("note")
        val bean = listAdapter?.getNote(position)
        // Rows with no note or an empty id are ignored, and the tap returns false.
        if (bean != null && !TextUtils.isEmpty(bean.coreBean.id)) {
            // When the adapter reports the list empty, the note goes to previewNote instead of
            // openNote.
            if (isListEmpty()) {
                SessionManager.getInstance().previewNote(activity, bean)
            } else {
                SessionManager.getInstance().openNote(activity, bean.coreBean.id, bean)
            }
            return true
        }
        return false
    }

    /** 列表项长按：未在多选模式则进入并选中该项，否则退出多选模式。 */
    override fun onItemLongClick(position: Int): Boolean {
        // Outside multi-select, a long press enters the mode and selects the pressed item. Inside
        // it, a long press exits and clears every selection, whichever item was pressed. The event
        // is always consumed.
        if (listAdapter?.isMultiSelectMode() != true) {
            enterMultiSelectMode()
            notifySelectionChanged(position)
        } else {
            exitMultiSelectMode()
        }
        return true
    }

    // ---- 主题 ----

    /**
     * 重新应用所有自定义颜色和图标。
     *
     * 更新范围：
     * - Banner 背景/图标/文字颜色
     * - 空态标题/图标/按钮文字颜色
     * - 加载指示器颜色
     * - 列表全部 item 重绘
     */
    fun applyTheme() {
        // 横幅背景色
        bannerContent?.let {
            // A new rounded GradientDrawable is built on each call and replaces the previous
            // background.
            val bgColor = ITheme.getFillingColor(ThemeColorKeys.bannerBackground, FillingColor.four)
            val radius = activity.resources.getDimension(DimenKeys.cornerRadius)
            it.background = GradientDrawable().apply {
                setColor(bgColor)
                cornerRadius = radius
            }
        }
        // 横幅图标
        bannerIcon?.setImageDrawable(ITheme.getFillingDrawable(ThemeIconKeys.bannerIcon, FillingColor.three))
        // 横幅文字色
        bannerText?.setTextColor(ITheme.getTextColor(ThemeColorKeys.bannerText, TxtColor.two))
        // 横幅关闭按钮
        bannerClose?.setImageDrawable(ITheme.getFillingDrawable(ThemeIconKeys.bannerClose, FillingColor.eight))

        // 横幅状态刷新：如果之前有状态显示中，重新应用主题后刷新
        bannerState?.let { state ->
            if (state != BannerState.HIDDEN) {
                // The banner is rebuilt because BannerTextBuilder receives the link and text
                // colors at build time. Setting the TextView color alone does not recolor the
                // built text.
                showMigrationBanner(state)
            }
        }

        // 空态文案色
        emptyHint?.setTextColor(ITheme.getTextColor(ThemeColorKeys.emptyHint, TxtColor.two))
        // 空态图标
        emptyImage?.setImageDrawable(ITheme.getTintedDrawable(ThemeIconKeys.emptyImage, FillingColor.seven, PorterDuff.Mode.MULTIPLY))
        // 加载动画色
        loadingView?.setCircleColor(ITheme.getFillingColor(ThemeColorKeys.accent, FillingColor.three))
        // 重试按钮色
        emptyAction?.setTextColor(ITheme.getFillingTextColor(ThemeColorKeys.accent, FillingColor.three))
        // 标题色
        emptyTitle?.setTextColor(ITheme.getTextColor(ThemeColorKeys.emptyTitle, TxtColor.three))

        // shadowLayout 颜色跟随主题（起始色与终止色相同）
        val shadowColor = ITheme.getFillingColor(ThemeColorKeys.shadow, FillingColor.two)
        // Passing the same color for both ends gives a single-color shadow.
        shadowLayout?.setShadowColor(shadowColor, shadowColor)

        // 通知全部 item 重新绑定以应用新主题
        listAdapter?.let { adapter ->
            val total = adapter.itemCount
            // The range covers positions 0 up to itemCount, read just before the call.
            adapter.m(0, total)
        }
    }

    // ---- 公开 API ----

    /** 返回当前选中的笔记 ID 列表。 */
    fun getSelectedIds(): List<String>? = listAdapter?.getSelectedIds()

    /**
     * 查询指定位置的 item：适配器返回 0 时为 1，否则为 0。
     *
     * @param pos 目标 item 在列表中的位置
     */
    fun getSelectState(pos: Int): Int = if (listAdapter?.getItemKind(pos) == 0) 1 else 0

    /** 是否有选中项。 */
    fun hasSelection(): Boolean = listAdapter?.hasSelection() == true

    /**
     * Hides the whole card holding the loading, error and count views. showLoading, showError and
     * updateNoteCount make it visible again.
     */
    fun hideShadow() { shadowLayout?.visibility = View.GONE }

    /**
     * 委托 [NoteListAdapter.isListEmpty]。
     */
    fun isListEmpty(): Boolean = listAdapter?.isListEmpty() == true

    /** 处理返回键：若处于多选状态则退出多选并返回 true，否则返回 false 交给上层处理。 */
    fun handleBack(): Boolean {
        if (listAdapter?.isMultiSelectMode() == true) {
            exitMultiSelectMode()
            return true
        }
        return false
    }

    /**
     * Only load-more is toggled. Pull-to-refresh is switched solely by the multi-select methods.
     */
    fun setRefreshEnabled(enabled: Boolean) { refreshLayout?.setEnableLoadMore(enabled) }

    /** 转发给 Adapter 设置是否可选。 */
    fun setSelectable(selectable: Boolean) { listAdapter?.setSelectable(selectable) }

    /** 列表适配器。 */
    val adapter: NoteListAdapter?
        get() = listAdapter

    /** 返回指定位置笔记的 ID。 */
    fun getNoteId(position: Int): String? = listAdapter?.getNoteId(position)

    // ----------------------------------------------------------
    // 横幅
    // ----------------------------------------------------------

    /**
     * 显示/切换横幅状态。
     * 流程：可见性→标题→按钮文案→计算可用宽度→构建文字。
     */
    fun showMigrationBanner(state: BannerState) {
        // Without the container or the text view, nothing happens and bannerState keeps its old
        // value.
        val banner = migrationBanner ?: return
        val text   = bannerText ?: return
        // Stored before the HIDDEN check, so applyTheme knows not to replay a hidden banner.
        bannerState = state
        if (state == BannerState.HIDDEN) { banner.visibility = View.GONE; return }
        banner.visibility = View.VISIBLE

        // 标题
        val title = activity.getString(when (state) {
            // Any state not listed here, PRE_MIGRATION included, gets the pre-migration title.
            BannerState.POST_MIGRATION       -> StringKeys.bannerPostMigration
            BannerState.OTHER_DEVICE_MIGRATED -> StringKeys.bannerOtherDeviceMigrated
            BannerState.SERVICE_TERMINATED -> StringKeys.bannerServiceTerminated
            else -> StringKeys.bannerPreMigration
        })

        // 按钮文案
        val canRetry = MigrationBannerObserver.canShow?.invoke() == true
        // SERVICE_TERMINATED always gets the export label. PRE_MIGRATION gets migrate, and so does
        // any state when canShow is missing or returns false. Other states with canShow true get
        // remigrate, e.g. POST_MIGRATION with canShow true shows remigrate.
        val btnText = when {
            state == BannerState.SERVICE_TERMINATED -> activity.getString(StringKeys.bannerActionExport)
            state == BannerState.PRE_MIGRATION || !canRetry -> activity.getString(StringKeys.bannerActionMigrate)
            else -> activity.getString(StringKeys.bannerActionRemigrate)
        }

        // This local shadows the bannerText property. From here on, bannerText is the secondary
        // label string and text is the TextView.
        val bannerText = activity.getString(StringKeys.bannerActionSecondary)

        // The close button is shown for every visible state, so the padding and width below are
        // computed for showAction true.
        bannerClose?.visibility = View.VISIBLE
        applyBannerPadding(true)

        // 文字构建
        val density = activity.resources.displayMetrics.density
        // On the first call bannerFitFlag is still null, so the width comes from the screen
        // estimate rather than the laid-out TextView.
        val availableWidth = measureBannerText(text, true)
        val linkColor = ITheme.getFillingColor(ThemeColorKeys.bannerLink, FillingColor.three)
        val txtColor  = ITheme.getTextColor(ThemeColorKeys.bannerText, TxtColor.two)
        val linkSpans = BannerTextBuilder.ActionSpec(
            btnText, bannerText, linkColor, txtColor
        )
        // The builder gets the TextView's paint, the width in pixels and the screen density. Taps
        // on the primary and secondary links call the show and hide handlers respectively.
        val finalText = BannerTextBuilder.build(
            title, linkSpans, text.paint, availableWidth, density,
            object : BannerTextBuilder.ActionListener {
                override fun onPrimaryClick() { invokeShowHandler() }
                override fun onSecondaryClick() { invokeHideHandler() }
            }
        )
        text.text = finalText
        // Set only after the text is assigned, so the next call can use the laid-out width.
        bannerFitFlag = true

        // 通知观察者横幅已显示
        MigrationBannerObserver.onBannerDisplayed(state)
    }
    /**
     * 应用横幅内容面板的结束内边距。
     * 有关闭按钮时与无关闭按钮时取不同的尺寸。
     */
    private fun applyBannerPadding(fitContent: Boolean) {
        val resources = activity.resources
        // showMigrationBanner always passes true. measureAvailableWidth picks between the same two
        // dimensions, so the padding and the width estimate stay in step.
        val spaceDimen = if (fitContent) DimenKeys.bannerEndPaddingWithClose else DimenKeys.defaultEndPadding
        val spaceB = resources.getDimensionPixelSize(spaceDimen)
        bannerContent?.let { content ->
            content.setPaddingRelative(content.paddingStart, content.paddingTop, spaceB, content.paddingBottom)
        }
    }

    /**
     * 按屏幕宽度估算横幅文字可用宽度（像素）。
     * [showAction] = true 时额外扣除关闭按钮所占宽度。
     * 结果 ≥ 0。
     */
    private fun measureAvailableWidth(textView: TextView, showAction: Boolean): Int {
        // Subtracts horizontalMargin four times in total (twice, then once, then once), plus the
        // end padding, the icon size, the close button and its margin when shown, and the TextView
        // padding. Example: on a 1080 px screen with margin 48, end padding 40, icon 60, close 48
        // plus 24 and no padding, the result is 1080 − 96 − 48 − 40 − 48 − 60 − 72 = 716.
        val resources = activity.resources
        val screenWidth =
            resources.displayMetrics.widthPixels -                   // 屏幕宽度
                    resources.getDimensionPixelSize(DimenKeys.horizontalMargin) * 2 -
                    resources.getDimensionPixelSize(DimenKeys.horizontalMargin) -
                    resources.getDimensionPixelSize(if (showAction) DimenKeys.bannerEndPaddingWithClose else DimenKeys.defaultEndPadding) -
                    resources.getDimensionPixelSize(DimenKeys.horizontalMargin) -
                    resources.getDimensionPixelSize(DimenKeys.bannerIconSize) -
                    // 有关闭按钮时扣除按钮宽度与间距
                    (if (showAction) resources.getDimensionPixelSize(DimenKeys.closeButtonSize) +
                            resources.getDimensionPixelSize(DimenKeys.closeButtonMargin) else 0) -
                    (textView.paddingStart + textView.paddingEnd)       // TextView 左右 padding
        // Clamped so that a narrow screen or large dimensions give 0, never a negative width.
        return maxOf(0, screenWidth)
    }


    // ---------- 进入/退出多选模式 ----------

    /** 进入多选模式：显示按钮栏、禁用下拉刷新/加载更多、通知宿主。 */
    private fun enterMultiSelectMode() {
        // Every UI change runs inside a coroutine launched in the operator's scope with the
        // context from q0_2.c(). Both refresh and load-more are switched off while selecting.
        noteOperator.getScope().launch(q0_2.c()) {
            listAdapter?.setMultiSelectMode(true)
            refreshLayout?.setEnableRefresh(false)
            refreshLayout?.setEnableLoadMore(false)
            // The host is told the mode changed and asked to hide its own bottom bar, and then
            // this bar is shown.
            multiSelectCallback?.onMultiSelectModeChanged(true)
            multiSelectCallback?.setBottomBarVisible(false)
            multiSelectBar?.visibility = View.VISIBLE
        }
    }

    /** 退出多选模式：隐藏按钮栏、恢复刷新、清空选中状态、通知宿主。 */
    fun exitMultiSelectMode() {
        // Selection is cleared together with leaving the mode, so the next entry starts with
        // nothing selected.
        noteOperator.getScope().launch(q0_2.c()) {
            listAdapter?.setMultiSelectMode(false)  // 关闭多选
            listAdapter?.clearSelection()           // 清除选中状态
            refreshLayout?.setEnableRefresh(true)
            // Load-more is turned back on only when the adapter reports the list empty. Otherwise
            // it keeps its current state, which is off after entering multi-select.
            if (listAdapter?.isListEmpty() == true)
                refreshLayout?.setEnableLoadMore(true)
            multiSelectCallback?.onMultiSelectModeChanged(false)
            multiSelectCallback?.setBottomBarVisible(true)
            multiSelectBar?.visibility = View.GONE
        }
    }

    // ---------- 刷新控制 ----------

    fun finishRefreshing() {
        refreshLayout?.finishRefresh()
    }

    fun resetRefreshing() {
        // Clears the footer's no-more-data state so load-more can fire again. onDataUpdate calls
        // this for every strategy except NO_UPDATE.
        refreshLayout?.resetNoMoreData()
    }

    // ---------- 空状态 ----------

    /**
     * 调整空态视图可见性和文案。
     * @param showBanner 列表无条目时为 true，显示空态容器
     */
    private fun updateEmptyContent(showBanner: Boolean) {
        // Container visibility follows the caller's flag, which updateEmptyView takes from
        // itemCount == 0. The hint text follows the adapter's own isListEmpty, and the two checks
        // are separate.
        if (showBanner) emptyContainer?.visibility = View.VISIBLE
        else emptyContainer?.visibility = View.GONE

        val listEmpty = listAdapter?.isListEmpty() == true
        val hintText = if (listEmpty) StringKeys.emptyListHint else StringKeys.emptyDefaultHint
        emptyHint?.setText(hintText)
    }

    // ---- 数据更新 ----

    /**
     * 按数据更新策略增量更新列表。
     *
     * 判定流程：
     * 1. 结束刷新状态并关闭多选模式
     * 2. 根据 strategy 选择更新策略
     * 3. 更新空态视图
     */
    fun onDataUpdate(info: AnnouncementInfo) {
        // Compares the strategy by identity. NO_UPDATE keeps the no-more-data state, and every
        // other strategy resets it.
        if (info.strategy !== DataUpdateStrategy.NO_UPDATE) {
            resetRefreshing()
        }

        // For every update the footer spinner is stopped and multi-select is left, so the
        // selection is dropped before rows change.
        refreshLayout?.finishLoadMore()
        if (listAdapter?.isMultiSelectMode() == true)
            exitMultiSelectMode()

        // Strategies not listed, NO_UPDATE included, change no rows. They still finish load-more,
        // leave multi-select and refresh the empty view.
        when (info.strategy) {
            // SILENCE_ALL_UPDATE: 全量替换列表
            DataUpdateStrategy.SILENCE_ALL_UPDATE -> listAdapter?.setNotes(info.notes)
            // ALL_UPDATE: 全量替换列表并通知业务层同步
            DataUpdateStrategy.ALL_UPDATE -> {
                // Does the same replacement as SILENCE_ALL_UPDATE and then calls syncNotes(false).
                // The silent variant skips the sync.
                listAdapter?.setNotes(info.notes)
                noteOperator.syncNotes(false)
            }
            // SOME_DELETE: 移除笔记，并弹出 SnackBar
            DataUpdateStrategy.SOME_DELETE -> {
                listAdapter?.removeNotes(info.ids)
                // The snackbar gets the removed ids so its action can pass them to restoreNotes.
                showSnackBar(info.ids)
            }
            // SOME_MOVE: 移动笔记到其他分组
            DataUpdateStrategy.SOME_MOVE -> {
                // Notes stay and move only on a page that is not NO_GROUP, and that is either not
                // a GROUP page or the group page whose id equals the target groupId. Otherwise
                // they leave this list. E.g. on group page A, a move to A keeps them and a move to
                // B removes them.
                if (info.category !== PageCategory.NO_GROUP
                    && (info.category !== PageCategory.GROUP || noteOperator.getGroupId() == info.groupId))
                    listAdapter?.moveNotes(info.ids, info.groupId)
                else
                    listAdapter?.removeNotes(info.ids)
            }
            // SOME_STAR / SOME_CANCEL_STAR: 星标笔记 / 取消星标
            DataUpdateStrategy.SOME_STAR, DataUpdateStrategy.SOME_CANCEL_STAR -> {
                // Both star strategies share this branch. The flag sent to updateStar and the
                // toast text are chosen by an identity check against SOME_STAR.
                val isStar = info.strategy === DataUpdateStrategy.SOME_STAR
                listAdapter?.updateStar(info.ids, isStar)
                ToastUtil.show(if(isStar) StringKeys.starAdded else
                    StringKeys.starRemoved)
            }
            // SOME_RECOVER: 恢复被删除的笔记
            DataUpdateStrategy.SOME_RECOVER -> {
                // Without needReload, a non-empty list reloads with force and an empty one only
                // removes the ids. With needReload it always reloads.
                if (!info.needReload) {
                    if (listAdapter?.isListEmpty() != true)
                        noteOperator.loadNotes(force = true)
                    else
                        listAdapter?.removeNotes(info.ids)
                } else {
                    noteOperator.loadNotes(
                        force = true
                    )
                }
            }
            // SOME_REAL_DELETE: 彻底删除笔记
            DataUpdateStrategy.SOME_REAL_DELETE-> listAdapter?.removeNotes(info.ids)
            // ADD_DATA: 添加新笔记
            DataUpdateStrategy.ADD_DATA ->  listAdapter?.addNotes(info.notes)
            // A failed request triggers a forced reload, the same call SOME_RECOVER makes when
            // needReload is set.
            DataUpdateStrategy.REQUEST_FAIL ->
                noteOperator.loadNotes(force = true)
            else -> {}
        }
        // 刷新空态视图
        updateEmptyView()
    }

    /**
     * 显示 SnackBar。
     * 顶部居中的浮动窗口，3 秒后自动关闭。
     */
    fun showSnackBar(ids: List<String>) {
        // 加载 SnackBar 布局，设为 PopupWindow 的 contentView
        val snackBar = PopupWindow(LayoutInflater.from(activity).inflate(LayoutKeys.snackBar, null))
        // Outside touches are not used to close the popup. The action, the close button and the
        // timer below close it.
        snackBar.isOutsideTouchable = false
        // 宽度 = 屏幕宽 - 边距
        snackBar.width = (LayoutUtil.getScreenWidth(activity) -
                activity.resources.getDimension(DimenKeys.defaultEndPadding)).toInt()
        snackBar.height = activity.resources.getDimension(DimenKeys.snackBarHeight).toInt()
        snackBar.setBackgroundDrawable(
            g.a_2.b(
                activity, ThemeIconKeys.snackBarBackground
            )
        )
        // Elevation reuses the corner radius dimension.
        snackBar.elevation = activity.resources.getDimension(DimenKeys.cornerRadius)
        snackBar.animationStyle = android.R.style.Animation_Dialog
        // The click handlers capture this popup and ids, so each snackbar acts only on the notes
        // from its own removal.
        snackBar.contentView.findViewById<TextView>(ViewIds.snackBarAction)
            .setOnClickListener { v: View -> onSnackBarDelete(ids, snackBar, v) }
        snackBar.contentView.findViewById<ImageView>(ViewIds.snackBarClose)
            .setOnClickListener { v: View -> onSnackBarDismiss(snackBar, v) }
        // The Y offset is the status bar height plus snackBarTopOffset, measured from the top edge
        // with the popup centered horizontally.
        val tabHeight = DisplayUtil.getStatusBarHeight(
            activity
        )
        // 显示在顶部居中
        snackBar.showAtLocation(
            rootView,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            0,
            tabHeight + activity.resources.getDimension(DimenKeys.snackBarTopOffset).toInt()
        )
        // The timer runs in the operator scope. isShowing is checked because the action or the
        // close button may already have dismissed the popup.
        noteOperator.getScope()
            .launch(q0_2.c()) {
                delay(3000L) // 3 秒后自动消失
                if (snackBar.isShowing) {
                    snackBar.dismiss()
                }
            }
    }


    // ---- 状态切换（公开方法） ----

    /** 切换至加载态：显示进度指示器与加载文案。 */
    fun showLoading() {
        // Loading, error and count states share one card. Loading shows only the spinner and the
        // loading title, while error shows the retry action and the icon.
        if (shadowLayout?.visibility != View.VISIBLE)
            shadowLayout?.visibility = View.VISIBLE
        emptyTitle?.text = activity.getString(StringKeys.loading)
        // 隐藏重试按钮/图标，显示加载动画
        emptyAction?.visibility = View.GONE
        emptyIcon?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
    }

    /** 切换至错误态：显示"重试"按钮和错误提示。 */
    fun showError() {
        if (shadowLayout?.visibility != View.VISIBLE)
            shadowLayout?.visibility = View.VISIBLE
        // 显示重试按钮和图标，停止加载动画
        emptyAction?.visibility = View.VISIBLE
        emptyIcon?.visibility = View.VISIBLE
        loadingView?.visibility = View.GONE
        emptyTitle?.text = activity.getString(
            StringKeys.loadFailed
        )
    }

    /**
     * 返回首页时处理返回数据，刷新列表对应项。
     *
     * @param requestCode 请求码：105 按 id 移除列表项，101、102 按加载到的笔记更新列表
     * @param data 携带笔记 id 的 Intent
     */
    fun updateBack2Home(requestCode: Int, data: Intent) {
        // Code 105 removes the row whose id is the Intent's data string. Every other code loads
        // the note first and acts only for 101 and 102.
        if (requestCode == 105) {
            listAdapter?.removeNoteById(data.dataString as String)
            updateEmptyView()
        } else {
            // 通过 SessionManager 获取笔记详情数据
            SessionManager.getInstance()
                .loadNote(data.dataString as String,
                    object : NoteService.DataCallback {
                        // A null note changes nothing, not even the empty view.
                        override fun onDeliverData(bean: Note?) {
                            if (bean == null) {
                                return
                            }
                            noteOperator.getScope()
                                .launch(q0_2.c()) {
                                    // State 1 goes to the else branch and removes the note as
                                    // deleted. Any other state goes through the request-code
                                    // checks.
                                    if (bean.propertyBean.state != 1) {
                                        if (requestCode == 101) {
                                            // Code 101 adds the returned note unless grouped notes
                                            // are hidden and the note has a group id.
                                            if (NoteSettings.isHideGroupedNotes() && !TextUtils.isEmpty(
                                                    bean.propertyBean.groupId
                                                )
                                            ) return@launch
                                            listAdapter?.addNote(bean)
                                        } else if (requestCode == 102) {
                                            // Code 102 updates the row that holds the note. A note
                                            // not found in the list is ignored.
                                            val pos = listAdapter?.findPosition(bean) ?: -1
                                            if (pos == -1) return@launch
                                            val openedNoteBean = listAdapter?.getNote(pos) ?: return@launch
                                            // On a group page, a note whose group id is empty or
                                            // differs from the page's is removed, and the empty
                                            // view is refreshed before returning early.
                                            if (!TextUtils.isEmpty(noteOperator.getGroupId())) {
                                                val id = bean.propertyBean.groupId
                                                if (TextUtils.isEmpty(id) || id != noteOperator.getGroupId()) {
                                                    listAdapter?.removeNoteById(openedNoteBean.coreBean.id)
                                                    updateEmptyView()
                                                    return@launch
                                                }
                                            }
                                            // Otherwise a grouped note is dropped when the
                                            // hide-grouped setting is on.
                                            if (NoteSettings.isHideGroupedNotes() && !TextUtils.isEmpty(
                                                    bean.propertyBean.groupId
                                                )
                                            ) {
                                                listAdapter?.removeNoteById(openedNoteBean.coreBean.id)
                                            } else {
                                                // Row data is replaced in both branches, but the
                                                // list is resorted only when sortOrder or modifyTime
                                                // changed. E.g. an edit that bumps modifyTime
                                                // triggers resortNotes.
                                                if (openedNoteBean.propertyBean.sortOrder == bean.propertyBean.sortOrder && openedNoteBean.coreBean
                                                        .modifyTime == bean.coreBean.modifyTime
                                                ) {
                                                    listAdapter?.updateNote(pos, bean)
                                                } else {
                                                    listAdapter?.updateNote(pos, bean)
                                                    listAdapter?.resortNotes()
                                                }
                                            }
                                        } else {
                                            // Codes other than 101 and 102 also skip the
                                            // empty-view update.
                                            return@launch
                                        }
                                    } else {
                                        listAdapter?.removeDeletedNote(bean)
                                    }
                                    updateEmptyView()
                                }
                        }
                    })
        }
    }

    /**
     * 更新空列表占位视图：列表无条目时显示空态容器。
     */
    fun updateEmptyView() {
        // itemCount is read inside the launched coroutine, so it reflects the adapter as it is
        // when the block runs.
        noteOperator.getScope().launch(q0_2.c()) {
            updateEmptyContent(listAdapter?.itemCount == 0)
        }
    }

    // ---- 空状态 ----

    /**
     * 根据笔记数量更新提示视图：数量低于阈值时隐藏，否则显示带两个数值的提示文案。
     *
     * @param noteCount      与阈值比较的笔记数量
     * @param availableCount 文案中的第一个数值
     * @param totalCount     文案中的第二个数值
     */
    fun updateNoteCount(noteCount: Int, availableCount: Int, totalCount: Int) {
        // Below the limit from SessionManager the card is hidden. At or above it, the count tip
        // shows availableCount and totalCount. E.g. with a limit of 100, a count of 99 hides the
        // card and 100 shows it.
        if (noteCount < SessionManager.getInstance().getNoteLimit())
            shadowLayout?.visibility = View.GONE
        else {
            shadowLayout?.visibility = View.VISIBLE
            emptyTitle?.text = activity.getString(
                StringKeys.noteCountTip,
                availableCount, totalCount
            )
        }
        // Whether the card is shown or hidden, its children are left with retry and icon gone and
        // the spinner visible.
        emptyAction?.visibility = View.GONE
        emptyIcon?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
    }
}
