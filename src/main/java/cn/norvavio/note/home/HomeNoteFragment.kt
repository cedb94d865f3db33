/*
 * Drives the home note list screen. It inflates a title bar, a drawer, a pull-to-refresh list and
 * a bottom multi-select menu, then renders each NoteListState the view model emits by picking an
 * adapter update from the state's strategy. List, bottom-menu and drawer callbacks mostly hand
 * note ids or row ids to the view model, and its next state updates the list. A broadcast
 * receiver, registered once per view, reacts to group, account, note and sync events, while OK
 * results for request codes 101, 102 and 105 patch single rows through deliverData. onCreate must
 * build the view model and intent filter before onCreateView registers the receiver and
 * onViewCreated starts observing.
 */
package cn.norvavio.note.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cn.norvavio.note.model.Note
import cn.norvavio.note.base.ITheme
import cn.norvavio.note.base.util.BroadcastHelper
import cn.norvavio.note.base.util.ScreenUtil
import cn.norvavio.note.base.util.StatusBarUtil
import cn.norvavio.note.base.util.ToastUtil
import cn.norvavio.note.home.bottom.BottomMenuListener
import cn.norvavio.note.home.bottom.BottomMenuView
import cn.norvavio.note.home.drawer.HomeDrawerListener
import cn.norvavio.note.home.drawer.HomeDrawerView
import cn.norvavio.note.ui.WrapLinearLayoutManager
import cn.norvavio.note.ui.refresh.layout.SmartRefreshLayout
import common.CollectionUtil
import common.FileUtil
import footer.NoteRefreshFooter
import header.NoteRefreshHeader
import logging.Logger
import res.DrawableLoader
import service.Analytics
import service.AnalyticsService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File

class HomeNoteFragment : Fragment(), NoteListAdapter.OnItemClickListener,
    NoteListAdapter.OnItemActionListener,
    NoteListAdapter.OnModeListener, BottomMenuListener,
    HomeDrawerListener {
    /**
     * Root of the inflated layout. Every findViewById in the init methods goes through it, so
     * onCreateView assigns it before calling them.
     */
    private var rootView: View? = null
    private var addNoteButton: ImageView? = null
    private var headerLayout: LinearLayout? = null
    private var titleView: TextView? = null
    private var searchButton: ImageView? = null
    private var moreButton: ImageView? = null
    private var menuButton: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var bottomMenu: BottomMenuView? = null
    private var drawerView: HomeDrawerView? = null
    private var noteAdapter: NoteListAdapter? = null
    private var emptyView: View? = null
    private var emptyTextView: TextView? = null
    private var headerIcon: ImageView? = null
    /**
     * Taken from ViewModelProvider scoped to this fragment, so it outlives view recreation. Its
     * groupId and groupName are read by the add, search, broadcast and deliverData paths.
     */
    private var viewModel: NoteViewModel? = null
    private var multiSelectBar: View? = null
    /**
     * Filled once in onCreate and reused for each receiver registration in onCreateView.
     */
    private val intentFilter = IntentFilter()

    /**
     * Logs the click and opens the more-settings popup anchored at the tapped view. The fragment
     * is passed in so the same code serves the direct listener and the delayed rebind.
     */
    private fun onMoreButtonClicked(fragment: HomeNoteFragment, view: View) {
        Analytics.getInstance().onClickEvent("more")
        fragment.showMoreSettings(view)
    }
    /**
     * Restores the listener that showMoreSettings clears while its popup is open. Until it runs,
     * taps on the more button do nothing.
     */
    private fun rebindMoreButton(fragment: HomeNoteFragment) {
        fragment.moreButton?.setOnClickListener { view -> fragment.onMoreButtonClicked(fragment, view) }
    }
    /**
     * Runs from the snack bar's action button. It passes the captured ids and the activity to the
     * view model's moveNotes, skips that call when the fragment has no activity, and closes the
     * bar in both cases.
     */
    private fun onDeleteConfirmed(fragment: HomeNoteFragment, snackBar: PopupWindow, ids: List<String>, view: View) {
        val activity = fragment.activity
        if (activity != null) {
            val model = fragment.viewModel
            model?.moveNotes(activity, ids)
        }
        snackBar.dismiss()
    }

    private fun onSnackBarCloseClicked(snackBar: PopupWindow, view: View) {
        snackBar.dismiss()
    }

    /**
     * Shows a floating bar for the given note ids. Its action button forwards them to
     * onDeleteConfirmed and its close button only dismisses it.
     */
    private fun showSnackBar(list: List<String>) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.home_snack_bar, null)
        val inflate = PopupWindow(view)
        inflate.isOutsideTouchable = false
        // Width is the screen width minus the horizontal margin dimension. Without a context the
        // margin falls back to 0, giving full screen width.
        inflate.width = (ScreenUtil.getScreenWidth(context) - (context?.resources?.getDimension(R.dimen.snack_bar_horizontal_margin) ?: 0f)).toInt()
        inflate.height = (context?.resources?.getDimension(R.dimen.snack_bar_height) ?: 0).toInt()
        inflate.setBackgroundDrawable(context?.let { DrawableLoader.getDrawable(it, R.drawable.snack_bar_background) })
        inflate.elevation = context?.resources?.getDimension(R.dimen.snack_bar_elevation) ?: 0.0f
        inflate.animationStyle = android.R.style.Animation_Dialog

        val fragment = this
        // Both listeners capture this popup and this id list, so each bar acts only on the ids it
        // was shown with, even if a newer bar appears.
        inflate.contentView.findViewById<TextView>(R.id.snack_bar_action).setOnClickListener { view ->
            fragment.onDeleteConfirmed(
                fragment,
                inflate,
                list,
                view
            )
        }
        inflate.contentView.findViewById<ImageView>(R.id.snack_bar_close).setOnClickListener { view ->
            fragment.onSnackBarCloseClicked(
                inflate,
                view
            )
        }
        // Gravity 49 is TOP | CENTER_HORIZONTAL, so the y offset counts from the top edge. Status
        // bar height plus the top margin dimension places the bar just below the status bar.
        inflate.showAtLocation(
            rootView,
            49,
            0,
            StatusBarUtil.getStatusBarHeight(context) + (context?.resources?.getDimension(R.dimen.snack_bar_top_margin)
                ?: 0).toInt()
        )

        // the snack bar hides itself after three seconds
        lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            // The bar may already be closed by its action or close button, so dismiss is called
            // only when it is still showing. The coroutine belongs to lifecycleScope and is
            // cancelled if the fragment is destroyed first.
            if(inflate.isShowing) {
                inflate.dismiss()
            }
        }
    }

    /**
     * Sends a sync request to Analytics. With true, the flag is passed through unchanged. With
     * false, the force flag is set on the first sync or when refreshCount is a non-zero multiple
     * of five, and setting it restarts the counter. Example: refreshCount 5 gives 5 % 5 == 0, so
     * sync(true) is sent and the count becomes 0. Refresh counts 0 or 3 send sync(false).
     */
    private fun handleRefresh(autoRefreshAnimationOnly: Boolean) {
        if(autoRefreshAnimationOnly) {
            Analytics.getInstance().sync(autoRefreshAnimationOnly)
        } else {
            // every fifth pull-to-refresh, or the first sync, asks for a forced sync
            var autoRefreshBeforeSync = false
            if (AppPrefs.isFirstSync()) {
                autoRefreshBeforeSync = true
            } else if (refreshCount != 0 && refreshCount % 5 == 0) {
                autoRefreshBeforeSync = true
            }
            if (autoRefreshBeforeSync) {
                refreshCount = 0
            }
            Analytics.getInstance().sync(autoRefreshBeforeSync)
            // Recorded after every call on this branch, whether or not a sync was forced.
            AppPrefs.setSynced(true)
        }
    }

    /**
     * Increased by the refresh listener set in initRecyclerView. Reset to 0 by handleRefresh when
     * it forces a sync.
     */
    private var refreshCount = 0

    /**
     * The filter is built in onCreate for the group, login, logout, note and sync actions listed
     * there. The receiver is registered with each new view in onCreateView. autoRefreshing pairs
     * each sync start with the matching finish.
     */
    private val mReceiver = object : BroadcastReceiver() {
        // Set by a sync-start broadcast and cleared by the matching finish. A repeated start does
        // not restart the animation, and a finish with no start seen here is ignored.
        private var autoRefreshing = false
        private fun refreshDrawer(fragment: HomeNoteFragment) {
            fragment.drawerView?.refreshUserInfo()
        }

        // Stops early while the host activity is finishing or destroyed, because every branch
        // below touches views or the view model.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (activity != null && activity?.isFinishing == true) {
                return
            }
            if (activity != null && activity?.isDestroyed == true) {
                return
            }

            Logger.info(
                "HomeNoteFragment",
                "onReceive : " + intent?.action + ", extra : " + intent?.extras?.toString()
            )
            val action: String? = intent?.action
            // Rename. The stored group name is replaced only when a group page is open and its id
            // equals the broadcast id. The list reloads for any rename.
            if ("cn.norvavio.note.noteservice.broadcast.GROUP_SYNC_SUCCESS" == action) {
                drawerView?.refreshGroups()
            } else if ("cn.norvavio.note.noteservice.broadcast.GROUP_RENAME" == action) {
                if (!TextUtils.isEmpty(viewModel?.groupId)) {
                    val stringExtra: String? =
                        intent?.getStringExtra("cn.norvavio.note.noteservice.GROUP_ID")
                    if (TextUtils.equals(stringExtra, viewModel?.groupId)) {
                        viewModel?.groupName = intent?.getStringExtra("cn.norvavio.note.noteservice.GROUP_NAME")
                    }
                }
                loadNotes()
            } else if ("cn.norvavio.note.noteservice.broadcast.GROUP_DELETED" == action) {
                val groupId: String? = intent?.getStringExtra("cn.norvavio.note.noteservice.GROUP_ID")
                val curGroup: String? = viewModel?.groupId
                if (!TextUtils.isEmpty(groupId)) {
                    // Matches when the current group id occurs anywhere in the extra. The page
                    // then falls back to the view model's default group and reloads.
                    if (!TextUtils.isEmpty(curGroup) && groupId?.contains(curGroup!!) == true) {
                        viewModel?.resetGroup()
                        loadNotes()
                    }
                }

                // On the all-notes page the list reloads and the drawer selection resets,
                // whichever group was deleted.
                if (AppPrefs.isAllPage()) {
                    loadNotes()
                    drawerView?.resetSelection()
                }
            } else if ("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS" == action) {
                // After login, any running refresh indicator is stopped and a sync is requested
                // with the pass-through flag true. The default page is loaded and the START-edge
                // drawer (8388611) is closed. User info is refreshed 500 ms later through the
                // drawer view.
                refreshLayout?.finishRefresh()
                handleRefresh(true)
                loadInitialData()
                drawerLayout?.closeDrawer(8388611)
                drawerLayout?.postDelayed({ refreshDrawer(this@HomeNoteFragment) }, 500L)
            } else if ("cn.norvavio.note.noteservice.broadcast.LOGOUT" == action) {
                // Logout stops the refresh indicator, refreshes drawer user info and reloads the
                // default page.
                refreshLayout?.finishRefresh()
                drawerView?.refreshUserInfo()
                loadInitialData()
            } else {
                if (action == SyncBroadcast.syncingAction) {
                    // nothing to do while a sync is in progress
                } else if ("cn.norvavio.note.noteservice.broadcast.NOTE_DELETED" == action) {
                    // The snack bar appears only when the broadcast carries a note id array. It is
                    // skipped when the extra is missing.
                    intent?.getStringArrayExtra("cn.norvavio.note.noteservice.NOTE_ID")?.let {
                        showSnackBar(
                            it.toList()
                        )
                    }
                } else if ("cn.norvavio.note.noteservice.broadcast.PRESET_NOTE_SUCCESS" == action) {
                    loadNotes()
                } else if (action == SyncBroadcast.syncStartAction) {
                    // Only the first start of a sync triggers the refresh animation. Later starts
                    // before a finish are ignored.
                    if (!autoRefreshing) {
                        Logger.info("HomeNoteFragment", "autoRefreshAnimationOnly")
                        refreshLayout?.autoRefreshAnimationOnly()
                        autoRefreshing = true
                    }
                } else if(action == SyncBroadcast.syncFinishAction) {
                    // A finish without a matching start seen by this receiver leaves the list and
                    // indicator alone.
                    if(!autoRefreshing) {
                        return
                    }
                    Logger.info("HomeNoteFragment", "finishRefresh")
                    refreshLayout?.finishRefresh()
                    autoRefreshing = false
                    // After a sync this receiver started animating for, the list is reloaded to
                    // show synced data.
                    loadNotes()
                }
            }
        }
    }

    /**
     * Returns true and leaves multi-select mode when it was on, so the caller can treat the event
     * as handled. Returns false otherwise.
     */
    fun isMultiSelectModeOrExit(): Boolean {
        if (noteAdapter?.isMultiSelectMode() == true) {
            exitMultiSelectMode()
            return true
        }
        return false
    }

    /**
     * Cancels the current load, drops the selected group and reloads without forcing a sync.
     * refreshAllNotesForced differs only in passing forceSync = true.
     */
    override fun refreshAllNotes() {
        viewModel?.cancelLoading()
        viewModel?.resetGroup()
        viewModel?.reload(forceSync = false)
    }

    @Suppress("Deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == -1) {
            Logger.info(
                "HomeNoteFragment",
                "onActivityResult : resultCode : " + resultCode + ", requestCode : " + requestCode + ", data: " + intent?.dataString
            )
            if (requestCode == 101 || requestCode == 102 || requestCode == 105) {
                handleRefresh(false)
            } else {
                return
            }
            // The let yields null for a null intent and true for an empty data string. Both differ
            // from false, so either case reloads the whole list.
            if (intent?.let { TextUtils.isEmpty(it.dataString) } != false) {
                loadNotes()
            } else if (requestCode == 105) {
                val adapter = noteAdapter
                if (adapter != null) {
                    adapter.removeNoteById(intent.dataString as String)
                }
                updateEmptyView(noteAdapter?.itemCount == 0)
            } else {
                // A null note is dropped. Otherwise deliverData, which changes the adapter, is
                // launched on the main dispatcher in lifecycleScope.
                val service = Analytics.getInstance()
                service.loadNote(intent.dataString as String,
                    object : AnalyticsService.NoteCallback {
                        override fun onDeliverData(bean: Note?) {
                            if (bean == null) {
                                return
                            }
                            lifecycleScope.launch(Dispatchers.Main) {
                                deliverData(bean, requestCode)
                            }
                        }
                    })
            }
        }
    }
    /**
     * Merges one fetched note into the list. A status of 1 removes it whatever the request code.
     * For 101 it is added unless the no-group page is open and the note has a group. For 102 the
     * matching row is removed when the note no longer fits the open group or the no-group page,
     * and is replaced otherwise. Other codes change nothing.
     */
    private suspend fun deliverData(bean: Note, requestCode: Int) {
        if (bean.infoBean.status == 1) {
            noteAdapter?.removeNote(bean)
            updateEmptyView(noteAdapter?.itemCount == 0)
            return
        }
        if (requestCode == 101) {
            if (AppPrefs.isNoGroupPage() && !TextUtils.isEmpty(bean.infoBean.groupId)) {
                return
            }
            noteAdapter?.addNote(bean)
            //更新空 View
            updateEmptyView(noteAdapter?.itemCount == 0)
            return
        } else if (requestCode != 102) {
            return
        }
        // A note the adapter does not contain gives -1, and nothing changes.
        val index = noteAdapter?.indexOf(bean) ?: -1
        if (index == -1) return
        val openedNoteBean = noteAdapter?.getNote(index) ?: return
        if (!TextUtils.isEmpty(viewModel?.groupId)) {
            val groupId = bean.infoBean.groupId
            // Example: group page "g1" is open and the edited note now has group "g2", or no
            // group. The row is removed instead of being updated.
            if (TextUtils.isEmpty(groupId) || groupId != viewModel?.groupId) {
                noteAdapter?.removeNoteById(openedNoteBean.coreBean.id)
                //更新空 View
                updateEmptyView(noteAdapter?.itemCount == 0)
                return
            }
        }
        if (AppPrefs.isNoGroupPage() && !TextUtils.isEmpty(bean.infoBean.groupId)) {
            noteAdapter?.removeNoteById(openedNoteBean.coreBean.id)
            //更新空 View
            updateEmptyView(noteAdapter?.itemCount == 0)
            return
        }
        // Both branches replace the row. The list is re-sorted only when the star state or modify
        // time differs from the copy shown.
        if (openedNoteBean.infoBean.starState == bean.infoBean.starState && openedNoteBean.coreBean.modifyTime == bean.coreBean.modifyTime) {
            noteAdapter?.updateNote(index, bean)
        } else {
            noteAdapter?.updateNote(index, bean)
            noteAdapter?.sortNotes()
        }
        //更新空 View
        updateEmptyView(noteAdapter?.itemCount == 0)
    }

    /**
     * The visibility flag is computed by the caller before the launch. The text shown depends on
     * whether the adapter is in recycle-bin mode at the time the coroutine runs.
     */
    private fun updateEmptyView(empty: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
            if (noteAdapter?.isRecycleBin() == true) {
                emptyTextView?.setText(R.string.recycle_bin_empty)
            } else {
                emptyTextView?.setText(R.string.note_list_empty)
            }
        }
    }

    /**
     * Runs before onCreateView, so the view model and the filter with its ten actions exist when
     * the receiver is first registered.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(NoteViewModel::class.java)
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.GROUP_DELETED")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.GROUP_RENAME")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.GROUP_SYNC_SUCCESS")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.LOGOUT")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.NOTE_DELETED")
        intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.PRESET_NOTE_SUCCESS")
        intentFilter.addAction(SyncBroadcast.syncFinishAction)
        intentFilter.addAction(SyncBroadcast.syncStartAction)
        intentFilter.addAction(SyncBroadcast.syncingAction)
    }

    /**
     * Order matters. initViews and initDrawer find views, initRecyclerView creates the adapter and
     * refresh layout, then the add button and bottom menu are bound. applyTheme runs last because
     * it styles everything found in the earlier steps. The receiver is registered for this view's
     * lifetime.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_home_note, group, false)
        initViews()
        initDrawer()
        initRecyclerView()
        bindAddNoteButton()
        initBottomMenu()
        applyTheme()
        BroadcastHelper.register(
            context,
            mReceiver,
            intentFilter
        )
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView, so each recreated view registers again and
        // the receiver is not left active without a view.
        BroadcastHelper.unregister(activity, mReceiver)
    }

    @Suppress("Deprecation")
    override fun onItemClick(view: View, i: Int): Boolean {
        if (noteAdapter?.isMultiSelectMode() == true) {
            if (i != -1) {
                updateSelectedCount(i)
            } else {
                return false
            }
        } else {
            Analytics.getInstance().onClickEvent("note")
            val note = noteAdapter?.getNote(i)
            if (note == null || TextUtils.isEmpty(note.coreBean.id)) {
                return false
            }
            // isMultiSelectMode returns the adapter's recycle-bin flag, so this branch sends
            // recycle-bin notes to openRecycledNote.
            if (isMultiSelectMode()) {
                Analytics.getInstance().openRecycledNote(this, note)
            } else {
                Analytics.getInstance().openNote(
                    note.coreBean.id, this, note
                )
            }
        }
        return true
    }

    override fun refreshAllNotesForced() {
        viewModel?.cancelLoading()
        viewModel?.resetGroup()
        viewModel?.reload(forceSync = true)
    }

    /**
     * Acts on the current selection. The view model's resulting state updates the list and leaves
     * multi-select mode in onStateChanged.
     */
    override fun onNoteListAction() {
        viewModel?.deleteNotes(context, noteAdapter?.getSelectedIds())
    }

    override fun onMoveSelected() {
        viewModel?.moveNotes(activity, noteAdapter?.getSelectedIds())
    }

    override fun onGroupRename(id: String, name: String) {
        viewModel?.cancelLoading()
        viewModel?.loadNotes(groupName = name, groupId = id)
    }

    /**
     * Removes the row's note through deleteNoteForever when the recycle bin is shown, and through
     * deleteNote otherwise.
     */
    override fun onItemToggle(i: Int): Boolean {
        if (noteAdapter?.isRecycleBin() == true) {
            viewModel?.deleteNoteForever(context, noteAdapter?.getNoteId(i))
        } else {
            viewModel?.deleteNote(context, noteAdapter?.getNoteId(i))
        }
        return true
    }

    override fun onItemStar(i: Int): Boolean {
        viewModel?.shareNote(context, noteAdapter?.getNoteId(i))
        return true
    }

    /**
     * Shows the refresh animation outside the recycle bin before asking the view model for more
     * notes.
     */
    override fun onPullRefresh() {
        if (!AppPrefs.isRecycleBin()) {
            refreshLayout?.autoRefreshAnimationOnly()
        }
        viewModel?.loadMore()
    }

    override fun onResume() {
        super.onResume()
        // Title-bar controls are restored only when the adapter reports multi-select mode off.
        handleRefreshFor(noteAdapter?.isMultiSelectMode() == false)
    }

    /**
     * Passes true when the row's star state is 0 and false for any other value, so the note's star
     * flips.
     */
    override fun onItemStarToggle(i: Int): Boolean {
        val z: Boolean = noteAdapter?.getStarState(i) == 0
        viewModel?.setNoteStar(noteAdapter?.getNoteId(i), z)
        return true
    }

    override fun onGroupDelete() {
        viewModel?.recoverNotes(context, noteAdapter?.getSelectedIds())
    }

    /**
     * Observation starts before the group arguments are applied and autoRefresh is called, so
     * states emitted for this view reach onStateChanged. Empty arguments leave the view model's
     * group untouched.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        observeViewModel()
        if (!TextUtils.isEmpty(arguments?.getString("GROUP_ID"))) {
            viewModel?.groupId = arguments?.getString("GROUP_ID")
        }
        if (!TextUtils.isEmpty(arguments?.getString("GROUP_NAME"))) {
            viewModel?.groupName = arguments?.getString("GROUP_NAME")
        }
        refreshLayout?.autoRefresh()
    }

    /**
     * Sends 1 when the adapter reports all selected notes starred and 0 otherwise, including when
     * it returns null.
     */
    override fun onSyncNotes() {
        val a2: Boolean? = noteAdapter?.isAllSelectedStarred()
        viewModel?.setNotesStar(noteAdapter?.getSelectedIds(), if(a2 == true) 1 else 0)
    }

    fun refreshTheme() {
        applyTheme()
    }

    override fun onNoteShare() {
        viewModel?.shareNotes(context, noteAdapter?.getSelectedIds())
    }
    /**
     * In the recycle bin this calls loadMore. Otherwise it loads the all-notes page with an empty
     * group id, and does nothing when the fragment has no context.
     */
    fun loadInitialData() {
        if (noteAdapter?.isRecycleBin() == true) {
            viewModel?.loadMore()
        } else {
            context?.getString(R.string.all_notes)?.let {
                viewModel?.loadNotes(
                    groupName = it,
                    groupId = ""
                )
            }
        }
    }

    fun dismissUpdateTip() {
        Analytics.getInstance().showUpdateTip(false)
    }

    override fun isMultiSelectMode(): Boolean {
        return noteAdapter?.isRecycleBin() == true
    }

    /**
     * A null or empty title falls back to the all-notes string. The text is set in a
     * main-dispatcher coroutine.
     */
    fun setTitle(s: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (TextUtils.isEmpty(s)) {
                titleView?.text = getString(R.string.all_notes)
            } else {
                titleView?.text = s
            }
        }
    }

    /**
     * A long press leaves multi-select mode if it is on. Otherwise it enters the mode and selects
     * the pressed row.
     */
    override fun onItemLongClick(i: Int): Boolean {
        if (noteAdapter?.isMultiSelectMode() == true) {
            exitMultiSelectMode()
        } else {
            enterMultiSelectMode()
            updateSelectedCount(i)
        }
        return true
    }

    override fun onItemDetail(i: Int): Boolean {
        viewModel?.moveNote(activity, noteAdapter?.getNoteId(i))
        return true
    }

    @Synchronized
    fun loadNotes() {
        viewModel?.loadNotes()
    }

    /**
     * Restyles the title bar, empty view, background, add button, drawer and bottom menu from
     * ITheme. It then marks every list row changed so the adapter rebinds them with the new theme.
     */
    private fun applyTheme() {
        titleView?.setTextColor(ITheme.getTextColor(R.color.home_title_text, ITheme.TxtColor.one))
        searchButton?.setImageDrawable(ITheme.getIcon(R.drawable.ic_home_search, ITheme.FillingColor.ten))
        moreButton?.setImageDrawable(ITheme.getIcon(R.drawable.ic_home_more, ITheme.FillingColor.ten))
        menuButton?.setImageDrawable(ITheme.getIcon(R.drawable.ic_home_menu, ITheme.FillingColor.ten))
        emptyTextView?.setTextColor(ITheme.getTextColor(R.color.home_empty_text, ITheme.TxtColor.two))
        headerIcon?.setImageDrawable(
            ITheme.getTintedIcon(R.drawable.ic_home_empty, ITheme.FillingColor.seven, PorterDuff.Mode.MULTIPLY)
        )
        val background = rootView?.findViewById<ImageView>(R.id.home_background)
        if (!ITheme.isSolidTheme()) {
            background?.visibility = View.VISIBLE
            background?.setImageDrawable(ITheme.getDrawable(ITheme.ThemeDrawable.home))
            val params = refreshLayout?.layoutParams
            // Example: a 56 px list margin and a 24 px status bar give a 32 px top margin. Only
            // LinearLayout parameters are adjusted.
            if (params is LinearLayout.LayoutParams) {
                // the themed background already covers the status bar
                params.topMargin = (context?.resources?.getDimension(R.dimen.home_list_top_margin) ?: 0).toInt() -
                    StatusBarUtil.getStatusBarHeight(context)
                refreshLayout?.layoutParams = params
            }
        } else {
            // Solid themes hide the background image and remove the extra top margin set for image
            // themes.
            background?.visibility = View.GONE
            background?.setImageResource(android.R.color.transparent)
            val params = refreshLayout?.layoutParams
            if (params is LinearLayout.LayoutParams) {
                params.topMargin = 0
                refreshLayout?.layoutParams = params
            }
        }
        addNoteButton?.setImageDrawable(ITheme.getDrawable(ITheme.ThemeDrawable.newbutton))
        drawerView?.applyTheme()
        bottomMenu?.applyTheme()
        noteAdapter?.itemCount?.let { noteAdapter?.notifyItemRangeChanged(0, it) }
    }

    @Synchronized
    private fun downloadResources(notes: List<Note>) {
        if (!CollectionUtil.isEmpty(notes) && context != null) {
            for (note in notes) {
                val thumbnail = note.coreBean.thumbnail
                if (TextUtils.isEmpty(thumbnail)) {
                    continue
                }
                val file = File(AppPrefs.getResourceDir(context as Context), thumbnail)
                if (!file.exists()) {
                    Analytics.getInstance().downloadResource(note.coreBean.id, thumbnail, file.absolutePath)
                }
                for (image in note.coreBean.getImages(context)) {
                    if (TextUtils.isEmpty(image)) {
                        return
                    }
                    if (!FileUtil.exists(image)) {
                        Analytics.getInstance().downloadImage(note.coreBean.id, image)
                    }
                }
            }
        }
    }

    /**
     * On the main dispatcher it switches the adapter to selection and disables refresh and
     * load-more so gestures cannot start loads. It shows the bottom menu and mask, and dims the
     * title bar through handleRefreshFor(false).
     */
    private fun enterMultiSelectMode() {
        lifecycleScope.launch(Dispatchers.Main) {
            noteAdapter?.setMultiSelectMode(true)
            refreshLayout?.setEnableRefresh(false)
            refreshLayout?.setEnableLoadMore(false)
            setBottomMenuVisible(true)
            handleRefreshFor(false)
            multiSelectBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Reverses enterMultiSelectMode and clears the selection. Load-more comes back only in the
     * recycle bin, the only category for which onStateChanged enables it.
     */
    private fun exitMultiSelectMode() {
        lifecycleScope.launch(Dispatchers.Main) {
            noteAdapter?.setMultiSelectMode(false)
            noteAdapter?.clearSelection()
            refreshLayout?.setEnableRefresh(true)
            if (noteAdapter?.isRecycleBin() == true) {
                refreshLayout?.setEnableLoadMore(true)
            }
            setBottomMenuVisible(false)
            handleRefreshFor(true)
            multiSelectBar?.visibility = View.GONE
        }
    }

    private fun bindAddNoteButton() {
        val view = rootView?.findViewById<ImageView>(R.id.add_note_button)
        addNoteButton = view
        view?.setOnClickListener { onAddNoteClicked() }
    }

    /**
     * Creates a note in the open group. With no group set, the group argument is null.
     */
    private fun onAddNoteClicked() {
        Analytics.getInstance().onClickEvent("addnote")
        if (TextUtils.isEmpty(viewModel?.groupId)) {
            Analytics.getInstance().createNote(this, null)
        } else {
            val service = Analytics.getInstance()
            service.createNote(this, viewModel?.groupId)
        }
    }

    /**
     * view!! throws when the layout has no bottom_menu view. The menu starts with the adapter's
     * selected count and an unchecked select-all box.
     */
    private fun initBottomMenu() {
        val view = rootView?.findViewById<BottomMenuView>(R.id.bottom_menu)
        bottomMenu = view
        with(view!!) {
            setup(activity, this@HomeNoteFragment)
            setSelectedAllListener { _, _ ->
                updateSelected(noteAdapter?.getSelectedCount(), noteAdapter?.isAllSelected() ?: false)
            }
            setSelectedAllClickListener {
                // isAllChecked is read before the selection changes, and the box is then set to
                // the opposite value, so each click flips between all selected and none.
                if (!isAllChecked()) {
                    noteAdapter?.selectAll()
                } else {
                    noteAdapter?.clearSelection()
                }
                setChecked(!isAllChecked())
            }
            updateSelected(noteAdapter?.getSelectedCount(), false)
        }
    }

    /**
     * The toggle is registered as a drawer listener and synced to the drawer's current state. The
     * drawer view receives this fragment both as host and as listener.
     */
    private fun initDrawer() {
        drawerLayout = rootView?.findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close)
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        val view = rootView?.findViewById<HomeDrawerView>(R.id.home_drawer)
        drawerView = view
        view?.setup(this, drawerLayout, this)
    }

    /**
     * Creates the adapter with this fragment as click, action and mode listener, and picks card or
     * list style from preferences. It then finds the empty-view parts and configures the list and
     * the refresh layout.
     */
    private fun initRecyclerView() {
        val adapter = NoteListAdapter()
        noteAdapter = adapter
        adapter.setOnItemClickListener(this)
        noteAdapter?.setOnItemActionListener(this)
        noteAdapter?.setOnModeListener(this)
        if (AppPrefs.isCardMode()) {
            noteAdapter?.showCardStyle()
        } else {
            noteAdapter?.showListStyle()
        }
        emptyView = rootView?.findViewById(R.id.empty_view)
        emptyTextView = rootView?.findViewById(R.id.empty_text)
        headerIcon = rootView?.findViewById(R.id.empty_icon)
        multiSelectBar = rootView?.findViewById(R.id.multi_select_mask)
        val list = rootView?.findViewById<RecyclerView>(R.id.note_list)
        recyclerView = list
        list?.layoutManager = WrapLinearLayoutManager(context)
        recyclerView?.adapter = noteAdapter
        recyclerView?.setHasFixedSize(true)
        // A view cache of 0 makes rows rebind from the adapter instead of being reused from the
        // cache.
        recyclerView?.setItemViewCacheSize(0)
        val layout = rootView?.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        refreshLayout = layout
        layout?.isEnabled = true
        refreshLayout?.setRefreshHeader(NoteRefreshHeader(context))
        refreshLayout?.setRefreshFooter(NoteRefreshFooter(context))
        // Each pull increases refreshCount, which handleRefresh reads, then reloads with true.
        // Load-more calls loadNotes(false).
        refreshLayout?.setOnRefreshListener {
            refreshCount++
            viewModel?.loadNotes(true)
        }
        refreshLayout?.setOnLoadMoreListener {
            viewModel?.loadNotes(false)
        }
        // Load-more stays off until a recycle-bin state enables it in onStateChanged.
        refreshLayout?.setEnableLoadMore(false)
        // The adapter is told when a touch ends or is cancelled. Returning false lets the list
        // still handle scrolling.
        recyclerView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                noteAdapter?.onTouchEnd(event.action)
            }
            false
        }
    }

    /**
     * Binds the title bar views and listeners. The bar container grows by the status bar height,
     * and search reports where it was opened from.
     */
    private fun initViews() {
        titleView = rootView?.findViewById(R.id.title_text)
        headerLayout = rootView?.findViewById(R.id.title_bar)
        val container = rootView?.findViewById<FrameLayout>(R.id.title_bar_container)
        val layoutParams = container?.layoutParams
        if (layoutParams is FrameLayout.LayoutParams) {
            // extend the title bar under the status bar
            layoutParams.height += StatusBarUtil.getStatusBarHeight(context)
            container?.layoutParams = layoutParams
        }
        val search = rootView?.findViewById<ImageView>(R.id.search_button)
        searchButton = search
        search?.setOnClickListener {
            Analytics.getInstance().onClickEvent("search")
            // The recycle bin counts as delete. A page that is neither all-notes nor no-group
            // counts as group. Everything else counts as all.
            val from = if (AppPrefs.isRecycleBin()) {
                "searchfromdelete"
            } else if (!AppPrefs.isAllPage() && !AppPrefs.isNoGroupPage()) {
                "searchfromgroup"
            } else {
                "searchfromall"
            }
            Analytics.getInstance().openSearch(this, from, viewModel?.groupId, viewModel?.groupName)
        }
        val more = rootView?.findViewById<ImageView>(R.id.more_button)
        moreButton = more
        more?.setOnClickListener { view -> onMoreButtonClicked(this, view) }
        val menu = rootView?.findViewById<ImageView>(R.id.menu_button)
        menuButton = menu
        menu?.setOnClickListener { view -> onMenuButtonClicked(this, view) }
    }

    /**
     * Toggles the START-edge drawer (8388611). The click is logged only when opening.
     */
    private fun onMenuButtonClicked(fragment: HomeNoteFragment, view: View) {
        if (fragment.drawerLayout?.isDrawerOpen(8388611) == true) {
            fragment.drawerLayout?.closeDrawer(8388611)
        } else {
            Analytics.getInstance().onClickEvent("menu")
            fragment.drawerLayout?.openDrawer(8388611)
        }
    }

    /**
     * Tied to viewLifecycleOwner, so observation stops with each view and is set up again in the
     * next onViewCreated.
     */
    private fun observeViewModel() {
        viewModel?.observe(viewLifecycleOwner) { state -> onStateChanged(state) }
    }

    /**
     * Renders one state. It sets the page flags and title from the category, stops the refresh and
     * load-more indicators, and leaves multi-select mode. It then applies the strategy's change to
     * the adapter and finally updates the empty view.
     */
    private fun onStateChanged(state: NoteListState) {
        val isRecycleBin = state.category == PageCategory.RECYCLE_BIN
        refreshLayout?.setEnableLoadMore(isRecycleBin)
        noteAdapter?.setRecycleBin(isRecycleBin)
        addNoteButton?.visibility = if (isRecycleBin) View.GONE else View.VISIBLE
        when (state.category) {
            PageCategory.RECYCLE_BIN -> {
                setTitle(getString(R.string.recycle_bin))
                AppPrefs.setRecycleBinPage()
            }
            PageCategory.ALL -> {
                setTitle(getString(R.string.all_notes))
                AppPrefs.setAllPage()
            }
            PageCategory.NO_GROUP -> {
                setTitle(getString(R.string.no_group))
                AppPrefs.setNoGroupPage()
            }
            PageCategory.GROUP -> {
                setTitle(viewModel?.groupName)
                AppPrefs.setGroupPage(viewModel?.groupId, viewModel?.groupName)
            }
            else -> {
            }
        }
        // NO_UPDATE leaves the refresh indicator running, while load-more always finishes.
        if (state.strategy != DataUpdateStrategy.NO_UPDATE) {
            refreshLayout?.finishRefresh()
        }
        refreshLayout?.finishLoadMore()
        if (noteAdapter?.isMultiSelectMode() == true) {
            exitMultiSelectMode()
        }
        when (state.strategy) {
            DataUpdateStrategy.ALL_UPDATE -> {
                noteAdapter?.setNotes(state.notes)
                downloadResources(state.notes)
                // A full list update also calls handleRefresh(false), which counts toward the
                // forced-sync rule.
                handleRefresh(false)
            }
            DataUpdateStrategy.SOME_DELETE -> {
                noteAdapter?.removeNotes(state.ids)
                showSnackBar(state.ids)
            }
            DataUpdateStrategy.SOME_MOVE -> {
                // moved notes stay only on a page that still shows their target group
                if (state.category != PageCategory.NO_GROUP &&
                    (state.category != PageCategory.GROUP || viewModel?.groupId == state.groupId)
                ) {
                    // Example: with group page "g1" open, notes moved to "g1" stay and are
                    // updated, while notes moved to "g2" are removed. On the no-group page moved
                    // notes are always removed.
                    noteAdapter?.moveNotes(state.ids, state.groupId)
                } else {
                    noteAdapter?.removeNotes(state.ids)
                }
            }
            DataUpdateStrategy.SOME_STAR, DataUpdateStrategy.SOME_CANCEL_STAR -> {
                // Both strategies share one branch. The flag picks the star value and the
                // confirmation toast.
                val star = state.strategy == DataUpdateStrategy.SOME_STAR
                noteAdapter?.updateStar(state.ids, star)
                ToastUtil.show(if (star) R.string.star_success else R.string.unstar_success)
            }
            DataUpdateStrategy.SOME_RECOVER -> {
                // Without needReload, pages outside the recycle bin reload to show the recovered
                // notes, while the recycle bin just drops them. needReload reloads in both cases.
                if (!state.needReload) {
                    if (noteAdapter?.isRecycleBin() != true) {
                        loadNotes()
                    } else {
                        noteAdapter?.removeNotes(state.ids)
                    }
                } else {
                    loadNotes()
                }
            }
            DataUpdateStrategy.SOME_REAL_DELETE -> {
                noteAdapter?.removeNotes(state.ids)
            }
            DataUpdateStrategy.ADD_DATA -> {
                noteAdapter?.addNotes(state.notes)
            }
            // A failed request triggers a plain reload.
            DataUpdateStrategy.REQUEST_FAIL -> {
                loadNotes()
            }
            else -> {
            }
        }
        updateEmptyView(noteAdapter?.itemCount == 0)
    }

    private fun setBottomMenuVisible(visible: Boolean) {
        if (visible) {
            bottomMenu?.show()
        } else {
            bottomMenu?.hide()
        }
    }

    /**
     * With true, it restores full opacity, enables search and more, shows the add button except in
     * the recycle bin, and makes the menu button open the drawer. With false, it dims these to 30
     * %, hides add, and turns the menu button into a back arrow that leaves multi-select mode.
     */
    private fun handleRefreshFor(enabled: Boolean) {
        if (enabled) {
            if (noteAdapter?.isRecycleBin() != true) {
                addNoteButton?.visibility = View.VISIBLE
            }
            searchButton?.alpha = 1.0f
            searchButton?.isEnabled = true
            moreButton?.alpha = 1.0f
            moreButton?.isEnabled = true
            titleView?.alpha = 1.0f
            menuButton?.setImageDrawable(ITheme.getIcon(R.drawable.ic_home_menu, ITheme.FillingColor.ten))
            menuButton?.setOnClickListener { view -> onMenuButtonClicked(this, view) }
        } else {
            addNoteButton?.visibility = View.GONE
            searchButton?.alpha = 0.3f
            searchButton?.isEnabled = false
            moreButton?.alpha = 0.3f
            moreButton?.isEnabled = false
            titleView?.alpha = 0.3f
            menuButton?.setImageDrawable(ITheme.getIcon(R.drawable.ic_home_back, ITheme.FillingColor.ten))
            menuButton?.setOnClickListener { exitMultiSelectMode() }
        }
    }

    /**
     * The popup is told whether the list has notes. A sort change is stored through Analytics and
     * the list is re-sorted in place. A style change switches the adapter layout and stores card
     * mode.
     */
    private fun showMoreSettings(view: View) {
        val window = context?.let { MoreSettingsPopupWindow(it, noteAdapter?.hasNotes() == true) }
        window?.setOnSortChangedListener(object : MoreSettingsPopupWindow.OnSortChangedListener {
            override fun onSortChanged(sortType: Int) {
                Analytics.getInstance().setSortType(sortType)
                noteAdapter?.sortNotes()
            }
        })
        window?.setOnStyleChangedListener(object : MoreSettingsPopupWindow.OnStyleChangedListener {
            override fun onStyleChanged(isCardMode: Boolean) {
                val adapter = noteAdapter
                if (isCardMode) {
                    adapter?.showCardStyle()
                } else {
                    adapter?.showListStyle()
                }
                AppPrefs.setCardMode(isCardMode)
            }
        })
        // the more button is re-enabled shortly after the popup closes
        window?.setOnDismissListener {
            moreButton?.postDelayed({ rebindMoreButton(this) }, 300L)
        }
        // Cleared before showing, so taps during the popup do nothing until rebindMoreButton runs
        // 300 ms after dismissal.
        moreButton?.setOnClickListener(null)
        window?.show(view)
    }

    /**
     * Negative positions toggle nothing and only refresh the bottom menu's count and all-selected
     * state.
     */
    private fun updateSelectedCount(position: Int) {
        if (position >= 0) {
            noteAdapter?.toggleSelected(position)
        }
        bottomMenu?.updateSelected(noteAdapter?.getSelectedCount(), noteAdapter?.isAllSelected() == true)
    }

    companion object
}
