/*
 * Hosts the home note list: it builds a HomeNoteView, sends list and batch actions to
 * NoteViewModel by note id, and shows download progress and migration banner state in that view.
 * onAttach keeps the host activity as the batch callback if it implements BatchOperationCallback.
 * onCreate creates the view model and starts collecting download state. onViewCreated wires the
 * observers and subclass hooks, then starts the view. syncBodyCount is shared state: onItemSynced
 * increments it and onSyncChanged reads and resets it.
 */
package cn.norvavio.note.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import cn.norvavio.note.home.view.HomeNoteView
import cn.norvavio.note.home.view.HomeViewListener
import core.BatchOperationCallback
import core.BatchOperationListener
import core.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger

/**
 * Home list fragment impl
 *
 */
abstract class BaseHomeFragment : Fragment(), NoteListAdapter.Listener, BatchOperationListener, HomeViewListener {

    companion object {
        private const val TAG = "HomeNoteFragment"
    }

    private var noteView: HomeNoteView? = null

    private var viewModel: NoteViewModel? = null

    private var callback: BatchOperationCallback? = null

    // 已同步条目计数：关闭同步时，仅当计数为 5 的非零倍数时保持同步并清零计数
    private var syncBodyCount = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement BatchOperationCallback, callback stays null and every
        // callback?. call in this class does nothing.
        if (context is BatchOperationCallback) {
            this.callback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(NoteViewModel::class.java)
        // This runs on the fragment's lifecycleScope before any view exists, so early emissions
        // reach a null noteView and are dropped by the ?. calls.
        observerSyncBodyCount()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no attached activity noteView stays null and the fragment returns no view.
        noteView =
            activity?.let { HomeNoteView(it, inflater.inflate(R.layout.fragment_home_note, container, false), this, callback) }
        return noteView?.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callback?.onVisible()
        // The view model observer is registered before the subclass hooks run, and
        // noteView.start() runs only after all hooks and observers are set up.
        observeViewModel()
        setupViews()
        setupListeners()
        observeMigrationBanner()
        noteView?.start()
    }

    // 观察数据库迁移横幅状态，收到发布后更新横幅视图
    private fun observeMigrationBanner() {
        // This is bound to the view lifecycle, so collection stops when the view is destroyed.
        // Because StateFlow replays its current value, each new view gets the latest banner state
        // at once.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            MigrationBannerObserver.state.collect { state ->
                // 检查 Activity 状态
                if (activity?.isFinishing == true || activity?.isDestroyed == true) {
                    // return@collect skips only this emission; collection carries on with later
                    // states.
                    return@collect
                }
                noteView?.updateBanner(state)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            callback?.onVisible()
        }
    }

    override fun onPause() {
        // Hides the banner on every pause through the hook registered on MigrationBannerObserver,
        // if one is set.
        super.onPause()
        // 隐藏横幅
        MigrationBannerObserver.hideAction?.invoke()
    }

    @Synchronized
    fun syncNotes() {
        // noCache is always true here, and the body is synced only when auto sync is enabled in
        // NoteSettings.
        viewModel?.loadNotes(syncBody = NoteSettings.isAutoSyncEnabled(), noCache = true)
    }

    open fun setupViews() {

    }

    open fun setupListeners() {

    }

    open fun onNoteStateChanged(state: AnnouncementInfo) {

    }

    fun onBroadcastReceived(intent: Intent) {
        // 检查 Activity 状态
        if (activity?.isFinishing == true || activity?.isDestroyed == true) {
            return
        }
        // Actions not listed here are ignored. A login clears the list but, unlike logout, leaves
        // the sync progress alone.
        when (intent.action) {
            "cn.norvavio.note.noteservice.broadcast.NOTE_DELETED" -> {
                // A missing id array extra makes this a no-op.
                intent.getStringArrayExtra("cn.norvavio.note.noteservice.NOTE_ID")?.let {
                    noteView?.removeNotes(it.toList())
                }
            }

            "cn.norvavio.note.noteservice.broadcast.LOGOUT" -> {
                noteView?.clearNotes()
                noteView?.hideSyncProgress()
            }

            "cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS" -> {
                noteView?.clearNotes()
            }
        }
    }

    fun isNoteViewReady(): Boolean {
        return noteView?.isReady == true
    }

    protected fun getNoteView(): HomeNoteView? {
        return noteView
    }

    override fun getListener(): NoteListAdapter.Listener {
        return this
    }

    protected fun getViewModel(): NoteViewModel? {
        return viewModel
    }

    fun getNoteAdapter(): NoteListAdapter? {
        return noteView?.getAdapter()
    }

    fun getHomeNoteView(): HomeNoteView? {
        return noteView
    }

    fun refreshNotes() {
        noteView?.reloadNotes()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not OK return before logging, so only successful results show up in the
        // log.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        Logger.info(
            TAG,
            "onActivityResult : resultCode : $resultCode, requestCode : $requestCode, data: ${data?.dataString}"
        )
        when (requestCode) {
            101,
            102,
            105 -> {
                // For these request codes, a result with no data string causes a full reload
                // through syncNotes, and any other result is handed to the view.
                if (data == null || TextUtils.isEmpty(data.dataString)) {
                    syncNotes()
                } else {
                    noteView?.handleActivityResult(requestCode, data)
                }
            }
        }
    }


    override fun onDeleteSelected() {
        viewModel?.deleteNotes(context, noteView?.getSelectedIds())
    }

    override fun onRealDeleteSelected() {
        viewModel?.realDeleteNotes(context, noteView?.getSelectedIds())
    }

    override fun onRecoverSelected() {
        viewModel?.recoverNotes(activity, noteView?.getSelectedIds())
    }

    override fun onRecoverNotes(noteIds: List<String>) {
        viewModel?.recoverNotes(activity, noteIds)
    }

    override fun onMoveSelected() {
        viewModel?.moveNotes(context, noteView?.getSelectedIds())
    }

    override fun onStarSelected() {
        val isAllStared = noteView?.isAllSelected() == true
        // The star value is 1 when isAllSelected() is true and 0 otherwise, including when
        // noteView is null.
        viewModel?.starNotes(noteView?.getSelectedIds(), if (isAllStared) 1 else 0)
    }

    override fun onRecoverItem(position: Int): Boolean {
        viewModel?.recoverNote(activity, noteView?.getNoteIdAt(position))
        return true
    }

    override fun onStarItem(position: Int): Boolean {
        // Falls back to 0 when noteView is null.
        val starValue = noteView?.getStarValue(position) ?: 0
        viewModel?.starNote(noteView?.getNoteIdAt(position), starValue)
        return true
    }

    override fun onDeleteItem(position: Int): Boolean {
        // isRealDeleteMode() chooses between permanent deletion and ordinary deletion of the
        // single note.
        if (isRealDeleteMode()) {
            viewModel?.realDeleteNote(context, noteView?.getNoteIdAt(position))
        } else {
            viewModel?.deleteNote(context, noteView?.getNoteIdAt(position))
        }
        return true
    }

    override fun onMoveItem(position: Int): Boolean {
        viewModel?.moveNote(context, noteView?.getNoteIdAt(position))
        return true
    }

    override fun onItemSynced() {
        syncBodyCount++
    }

    /**
     * A true flag always enables sync. A false flag enables sync only when the count is a nonzero
     * multiple of 5, and then resets the count. For example, count 0 → disabled; count 3 →
     * disabled and kept at 3; count 10 → enabled and reset to 0.
     */
    override fun onSyncChanged(flag: Boolean) {
        var shouldSync = true
        if (!flag) {
            if (syncBodyCount == 0 || syncBodyCount % 5 != 0) {
                shouldSync = false
            }
            if (shouldSync) {
                syncBodyCount = 0
            }
        }
        SessionManager.getInstance().isSyncEnabled = shouldSync
    }

    override fun getScope(): LifecycleCoroutineScope {
        // This returns the fragment's scope, not the view lifecycle's, so work launched by callers
        // can outlive the view.
        return lifecycleScope
    }

    private fun observeViewModel() {
        viewModel?.observe(viewLifecycleOwner) {
            // The subclass hook gets each state before the view shows the announcement.
            onNoteStateChanged(it)
            noteView?.showAnnouncement(it)
        }
    }

    open fun observerSyncBodyCount() {
        // 显示进度，支持进度更新
        lifecycleScope.launch(Dispatchers.Main) {
            // lastState lives only inside this collector and holds the previous download state,
            // which the END branch checks.
            var lastState = DownloadState.NONE
            AnalyticsTracker.downloadStateFlow().collect { info ->
                Logger.info(TAG, "observerDownloadBodyCount:   " + info)
                // 检查 Activity 状态
                if (activity?.isFinishing == true || activity?.isDestroyed == true) {
                    return@collect
                }
                val onlineUser = SessionManager.getInstance().onlineUser
                // With no user, or a user with an empty id, progress is hidden and lastState is
                // reset to NONE, so a later END does not hide anything.
                if (onlineUser == null || onlineUser.id.isEmpty()) {
                    noteView?.hideSyncProgress()
                    lastState = DownloadState.NONE
                } else {
                    when (info.state) {
                        DownloadState.START -> {
                            noteView?.showSyncStart()
                        }

                        DownloadState.DOWNLOADING -> {
                            noteView?.showSyncProgress(
                                info.downloaded,
                                info.total,
                                info.percent
                            )
                        }

                        DownloadState.END -> {
                            // END hides progress only right after START or DOWNLOADING. After
                            // ERROR, for example, the error display stays.
                            if (lastState == DownloadState.DOWNLOADING || lastState == DownloadState.START) {
                                noteView?.hideSyncProgress()
                            }
                        }

                        DownloadState.ERROR -> {
                            noteView?.showSyncError()
                        }

                        else -> {}
                    }
                    // Recorded for every state, including those ignored by the else branch.
                    lastState = info.state
                }
            }
        }
    }
}
