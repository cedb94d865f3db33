/*
 * Builds the side drawer of the notes home screen: an account header, fixed entries for all notes,
 * ungrouped notes and the recycle bin, a fold toggle, and a list of note groups. Init inflates the
 * layout, wires clicks and applies theme colors, but navigation, drawer closing and every group
 * action only work after setup() supplies an activity, a DrawerLayout and a DrawerActions target.
 * Group lists flow from a DrawerViewModel into a GroupAdapter. Note counts arrive through
 * SessionManager listeners and are written to the labels on the UI thread. Each drawer callback
 * advances the reload counter and refreshes the header and the theme image.
 */
package cn.norvavio.note.home.drawer

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.i_2

import cn.norvavio.note.R
import cn.norvavio.note.base.ITheme
import cn.norvavio.note.base.util.DisplayUtil
import cn.norvavio.note.home.ImageTransformation

import cn.norvavio.moffice.framework.thread.ThreadUtil

import h3.SessionManager
import h3.SessionService

import cn.norvavio.note.model.NoteGroup

import w5.CollectionUtils

/**
 * Acts as the click listener for the fixed drawer entries and as the adapter's listener for group
 * row taps and their more buttons.
 */
class HomeDrawerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener,
    GroupAdapter.OnItemClickListener, GroupAdapter.OnItemMoreClickListener {
    /**
     * These lazy lookups run on first access, which is always after the inflate call in init, so
     * they never search an empty view.
     */
    private val accountTypeTv: TextView by lazy { findViewById<TextView>(R.id.account_type_drawer_tv) }
    private val emptyGroupTv: TextView by lazy { findViewById<TextView>(R.id.no_groups_drawer_tv) }
    private val allNoteTv: TextView by lazy { findViewById<TextView>(R.id.all_item_drawer_tv) }
    private val noGroupNoteTv: TextView by lazy { findViewById<TextView>(R.id.no_group_item_drawer_tv) }
    private val foldGroupTv: TextView by lazy { findViewById<TextView>(R.id.fold_item_drawer_tv) }
    private val deleteTv: TextView by lazy { findViewById<TextView>(R.id.delete_item_drawer_tv) }
    private val allNoteIv: ImageView by lazy { findViewById<ImageView>(R.id.all_item_drawer_iv) }
    private val noGroupNoteIv: ImageView by lazy { findViewById<ImageView>(R.id.no_group_item_drawer_iv) }
    private val foldGroupIv: ImageView by lazy { findViewById<ImageView>(R.id.fold_item_drawer_iv) }
    private val deleteIv: ImageView by lazy { findViewById<ImageView>(R.id.delete_item_drawer_iv) }
    private val accountInfoIv: ImageView by lazy { findViewById<ImageView>(R.id.account_info_drawer_iv) }
    private val titleThemeIv: ImageView by lazy { findViewById<ImageView>(R.id.title_drawer_iv) }
    /**
     * Assigned in init right after inflation rather than lazily, because init uses them at once.
     */
    private var avatarIv: ImageView
    private var nameTv: TextView
    private var groupsRv: RecyclerView
    private var baffleView: View
    private var addIv: ImageView
    private var accountInfoLl: LinearLayout
    /**
     * The next four fields stay null until setup() or setupGroupList() runs, and every use goes
     * through a safe call, so clicks before setup() do nothing.
     */
    private var drawerLayout: DrawerLayout? = null
    private var navigationListener: DrawerActions? = null
    private var viewModel: DrawerViewModel? = null
    private var groupAdapter: GroupAdapter? = null
    /**
     * True while the baffle covers the group list; applyTheme reads it so a theme change keeps the
     * matching arrow.
     */
    private var foldGroup = false
    /**
     * Stays between 0 and 4 between calls, because toggleRefresh resets it when it reaches 5.
     */
    private var clickCount = 0
    /**
     * Theme id of the last title image load, compared in loadTitleThemeImage to skip repeat loads.
     */
    private var themeId = ""
    /**
     * Guards observeCounts so each drawer instance registers its two count listeners once.
     */
    private var countsObserved = false

    init {
        // Attaches the layout to this FrameLayout; it must come before every findViewById,
        // including the lazy ones.
        LayoutInflater.from(context).inflate(R.layout.fragment_home_note_drawer, this, true)

        avatarIv = findViewById(R.id.avatar_drawer_iv)
        nameTv = findViewById(R.id.name_drawer_tv)
        groupsRv = findViewById(R.id.groups_drawer_rv)
        baffleView = findViewById(R.id.baffle_drawer_view)
        addIv = findViewById(R.id.add_item_drawer_iv)
        accountInfoLl = findViewById(R.id.account_info_drawer_ll)
        accountInfoLl.setOnClickListener(this)

        // Push the header content below the status bar
        val dimen = DisplayUtil.getStatusBarHeight(context)
        (accountInfoLl.layoutParams as? LayoutParams)?.let {
            // The margin is only shifted when the params are FrameLayout.LayoutParams; with any
            // other type the cast yields null and the header keeps its margin. For example, a 16
            // px margin and a 63 px status bar give 79 px.
            it.topMargin += dimen
            accountInfoLl.layoutParams = it
        }

        (titleThemeIv.layoutParams as? LayoutParams)?.let {
            // The title image grows by the same status bar height, so it still reaches the bottom
            // of the header after the header moves down.
            it.height += dimen
            titleThemeIv.layoutParams = it
        }


        findViewById<LinearLayout>(R.id.all_item_drawer_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.delete_item_drawer_ll).setOnClickListener(this)
        addIv.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.fold_item_drawer_ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.no_group_item_drawer_ll).setOnClickListener(this)

        // setupGroupList runs before applyTheme, so the adapter already exists when applyTheme
        // asks it to rebind.
        refreshAccountInfo()
        setupGroupList()
        applyTheme()

    }

    private fun setupGroupList() {
        groupsRv.layoutManager = LinearLayoutManager(context)
        groupAdapter = GroupAdapter()
        groupsRv.adapter = groupAdapter
        groupAdapter?.setOnItemClickListener(this)
        groupAdapter?.setOnItemMoreClickListener(this)
    }

    // Every fifth call asks for a forced refresh before the groups are reloaded
    private fun toggleRefresh() {
        // Trace: calls one to four leave the count at 1 to 4 with refresh false; the fifth call
        // reaches 5, sets refresh true and resets the count to 0; the sixth call starts again at
        // 1.
        clickCount++
        val refresh = clickCount.takeIf { it == 0 || it % 5 == 0 } != null
        if (refresh) {
            clickCount = 0
        }
        // The flag is written on every call, so it is false again on the call after a forced one.
        SessionManager.instance.setRefreshFlag(refresh)
        viewModel?.refresh()
    }

    private fun refreshAccountInfo() {
        SessionManager.instance.loadAvatar(context, avatarIv)

        var accountText = ""
        val onlineUser = SessionManager.instance.onlineUser
        // A signed-in user whose nick is empty sees the same prompts as a signed-out one.
        if (onlineUser != null && onlineUser.nick.isNotEmpty()) {
            nameTv.text = onlineUser.nick
            accountText = SessionManager.instance.getAccountTypeText(context)
        } else {
            nameTv.text = context.getString(R.string.account_info_prompt)
            accountText = context.getString(R.string.account_info_prompt2)
        }
        accountTypeTv.text = accountText
    }

    override fun onItemClick(view: View, position: Int): Boolean {
        // Returns false without navigating when the adapter is absent or gives no group for the
        // position.
        val group: NoteGroup = groupAdapter?.getItem(position) ?: return false
        navigationListener?.openGroup(group.id, group.name)
        drawerLayout?.closeDrawer(Gravity.START)
        return true
    }

    override fun onGroupMoreClick(view: View, position: Int) {
        SessionManager.instance.track("group_manage")
        // The position is captured when the menu opens, and the edit or delete choice passes it to
        // the view model unchanged.
        val groupMenuDialog = GroupMenuDialog(context).apply {
            setOnEditClickListener {
                onGroupEditClick(position, it)
            }
            setOnDeleteClickListener {
                onGroupDeleteClick(position, it)
            }
        }
        groupMenuDialog.show()
    }

    private fun onGroupEditClick(position: Int, view: View) {
        SessionManager.instance.track("group_edit")
        viewModel?.editGroup(context, position)
    }

    private fun onGroupDeleteClick(position: Int, view: View) {
        SessionManager.instance.track("group_delete")
        viewModel?.deleteGroup(context, position)
    }

    fun applyTheme() {
        // Only a GradientDrawable background is recolored; any other background type keeps its own
        // color.
        findViewById<LinearLayout>(R.id.root_drawer_ll).background.let {
            if (it is GradientDrawable) {
                it.setColor(
                    ITheme.fillingColor(
                        R.color.kd_color_background_bottom,
                        ITheme.FillingColor.two
                    )
                )
            }
        }
        baffleView.setBackgroundColor(
            ITheme.fillingColor(
                R.color.kd_color_background_bottom,
                ITheme.FillingColor.two
            )
        )
        loadTitleThemeImage()
        val textPrimary =
            ITheme.textColor(R.color.kd_color_text_primary, ITheme.TxtColor.one)
        allNoteTv.setTextColor(textPrimary)
        noGroupNoteTv.setTextColor(textPrimary)
        deleteTv.setTextColor(textPrimary)
        foldGroupTv.setTextColor(textPrimary)
        nameTv.setTextColor(textPrimary)
        val textTertiary =
            ITheme.textColor(R.color.kd_color_text_tertiary, ITheme.TxtColor.three)
        accountTypeTv.setTextColor(textTertiary)
        emptyGroupTv.setTextColor(textTertiary)

        allNoteIv.setImageDrawable(ITheme.drawable(R.drawable.ic_all, ITheme.FillingColor.ten))
        noGroupNoteIv.setImageDrawable(
            ITheme.drawable(
                R.drawable.ic_no_group,
                ITheme.FillingColor.ten
            )
        )
        // The arrow follows foldGroup, so reapplying a theme keeps the icon that matches the
        // current fold state.
        foldGroupIv.setImageDrawable(
            ITheme.drawable(
                if (foldGroup) R.drawable.ic_right_arrow_22 else R.drawable.ic_down_arrow,
                ITheme.FillingColor.ten
            )
        )
        deleteIv.setImageDrawable(ITheme.drawable(R.drawable.ic_recycle_bin, ITheme.FillingColor.ten))
        addIv.setImageDrawable(ITheme.drawable(R.drawable.ic_add_group, ITheme.FillingColor.ten))
        // One tinted drawable instance is set on all four forward arrows.
        val arrowD = ITheme.drawable(R.drawable.ic_right_arrow_22, ITheme.FillingColor.ten)
        accountInfoIv.setImageDrawable(arrowD)
        findViewById<ImageView>(R.id.all_item_go_drawer_iv)
            .setImageDrawable(arrowD)
        findViewById<ImageView>(R.id.no_group_item_go_drawer_iv)
            .setImageDrawable(arrowD)
        findViewById<ImageView>(R.id.delete_item_go_drawer_iv)
            .setImageDrawable(arrowD)

        groupAdapter?.let {
            // Rebinds every row so the rows pick up the new theme colors; the list data itself is
            // unchanged.
            it.notifyItemRangeChanged(0, it.itemCount)
        }
    }

    fun setup(
        owner: AppCompatActivity,
        drawerLayout: DrawerLayout?,
        navigationListener: DrawerActions?
    ) {
        this.drawerLayout = drawerLayout
        // With a null drawerLayout no callback is registered, so the counter, the count listeners
        // and the header update only through refreshAll().
        drawerLayout?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // Each time this callback fires, the reload cycle advances, the count listeners are
            // registered if they are not yet, and the account header and title image are refreshed.
            override fun c(drawerView: View) {
                super.c(drawerView)
                toggleRefresh()
                observeCounts()
                refreshAccountInfo()
                loadTitleThemeImage()
            }
        })
        this.navigationListener = navigationListener
        // ViewModelProvider scoped to the activity returns the same DrawerViewModel each time
        // setup() is called with that activity.
        viewModel = ViewModelProvider(owner).get(DrawerViewModel::class.java)

        // On each new list, the empty label shows when CollectionUtils reports the list empty and
        // hides otherwise, and the list is then handed to the adapter.
        viewModel?.observeGroups(
            groupAdapter,
            owner
        ) { newList ->
            emptyGroupTv.visibility =
                if (CollectionUtils.isEmpty(newList)) VISIBLE else GONE
            groupAdapter?.submitGroups(newList)
        }
    }

    fun refresh() {
        // Reloads without advancing the counter, so the refresh flag keeps whatever value
        // toggleRefresh last set.
        viewModel?.refresh()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.account_info_drawer_ll -> {
                SessionManager.instance.track("account")
                SessionManager.instance.openAccount(context)
                // The close is posted with a 300 ms delay; with no drawerLayout nothing is posted
                // and the drawer stays open.
                drawerLayout?.postDelayed({ closeDrawer() }, 300)
            }
            R.id.add_item_drawer_iv -> {
                SessionManager.instance.track("new_group")
                (context as? Activity)?.let {
                    viewModel?.createGroup(it)
                }
            }
            R.id.all_item_drawer_ll -> {
                SessionManager.instance.track("my_note")
                navigationListener?.openAllNotes()
                closeDrawer()
            }
            R.id.no_group_item_drawer_ll -> {
                SessionManager.instance.track("no_group_note")
                navigationListener?.openNoGroupNotes()
                closeDrawer()
            }
            R.id.delete_item_drawer_ll -> {
                SessionManager.instance.track("recycle_bin")
                navigationListener?.openRecycleBin()
                closeDrawer()
            }
            R.id.fold_item_drawer_ll -> {
                // The baffle counts as hidden when it is invisible or pushed down. It starts one
                // full height below its place and slides up to 0 over 300 ms. For a 400 px baffle,
                // translationY goes from 400 to 0.
                if (baffleView.visibility != VISIBLE || baffleView.translationY > 0) {
                    baffleView.visibility = VISIBLE
                    baffleView.translationY = baffleView.measuredHeight.toFloat()
                    ViewCompat.animate(baffleView).translationY(0f).setDuration(300).start()
                    foldGroupIv.setImageDrawable(
                        ITheme.drawable(
                            R.drawable.ic_right_arrow_22,
                            ITheme.FillingColor.ten
                        )
                    )
                    foldGroup = true
                } else {
                    // The baffle stays VISIBLE after sliding down, but its translationY is then
                    // above 0, so the next tap takes the first branch again.
                    ViewCompat.animate(baffleView)
                        .translationY(baffleView.measuredHeight.toFloat()).setDuration(300).start()
                    foldGroupIv.setImageDrawable(
                        ITheme.drawable(
                            R.drawable.ic_down_arrow,
                            ITheme.FillingColor.ten
                        )
                    )
                    foldGroup = false
                }
            }

            else -> {}
        }
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawer(Gravity.START)
    }

    fun refreshAll() {
        refreshAccountInfo()
        toggleRefresh()
        observeCounts()
    }

    fun loadTitleThemeImage() {
        val curThemeId = ITheme.currentThemeId()
        // An unchanged theme id skips the work, so opening the drawer again does not reload the
        // same image.
        if (curThemeId == this.themeId) return

        this.themeId = curThemeId
        if (ITheme.isDefaultTheme()) {
            titleThemeIv.setImageResource(android.R.color.transparent)
        } else {
            val drawable = ITheme.titleDrawable(ITheme.ThemeDrawable.my)
            // If building or starting the Glide request throws, the title image is cleared to
            // transparent rather than keeping an older theme's image.
            try {
                Glide.with(context).load(drawable).transforms(
                    i_2(), ImageTransformation(
                        context,
                        context.resources.getDimension(R.dimen.dimen_20_dp), false, false,
                        false, false
                    )
                ).into(titleThemeIv)
            } catch (e: Exception) {
                titleThemeIv.setImageResource(android.R.color.transparent)
            }
        }
    }

    fun observeCounts() {
        // Both observeCounts callers can run many times, but the flag is set before registering,
        // so later calls return at once.
        if (countsObserved) return
        countsObserved = true
        SessionManager.instance.addAllNoteCountListener(object :
            SessionService.CountListener {
            override fun onCountChanged(count: Int) {
                // The counts are posted to the UI thread before the labels change, because Android
                // views may only be updated on the main thread.
                ThreadUtil.runOnUiThread {
                    updateAllNoteCount(count)
                }
            }

        })
        SessionManager.instance.addNoGroupCountListener(object :
            SessionService.CountListener {
            override fun onCountChanged(count: Int) {
                ThreadUtil.runOnUiThread {
                    updateNoGroupNoteCount(count)
                }
            }

        })
    }

    private fun updateAllNoteCount(count: Int) {
        // The count follows the label in full-width parentheses, so a count of 12 adds "（12）" to
        // the all-notes string.
        allNoteTv.text = context.getString(R.string.all_note) + "（${count}）"
    }

    private fun updateNoGroupNoteCount(count: Int) {
        noGroupNoteTv.text = context.getString(R.string.no_group_note) + "（${count}）"
    }
}
