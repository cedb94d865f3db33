/*
 * Builds a themed dropdown popup with two groups of exclusive choices: view mode (list or card)
 * and sort order (edit time or name). The constructor inflates the layout, sizes the window,
 * colours it through ITheme, and sets the initial check marks from `isListMode` and from
 * `SessionManager`'s current sort type. A click on a row logs an event, calls the optional
 * listener, moves the check mark to that row and dismisses the popup. Listeners are read only at
 * click time, so they can be set any time before the user taps. `showBelow` anchors the popup
 * under a view with fixed offsets.
 */
package cn.norvavio.note.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources

import cn.norvavio.note.base.ITheme
import cn.norvavio.note.ui.shadow.ShadowLayout
import h3.SessionManager

class MoreSettingsPopupWindow(private val context: Context, isListMode: Boolean) : PopupWindow(context) {

    /**
     * Receives `true` from the list row and `false` from the detail row.
     */
    interface ViewModeListener {
        fun onViewModeChanged(isListMode: Boolean)
    }

    interface SortListener {
        fun onSortChanged(sortType: Int) // 0: 修改时间, 1: 名称
    }

    /**
     * These lazy lookups read `PopupWindow.contentView`, not the local `val` in `init`, so they
     * must not be touched before `setContentView` runs in `init`. Before that point the property
     * is still null.
     */
    private val mListCheckBox: ImageView by lazy { contentView.findViewById(R.id.list_check_box) }
    private val mDetailCheckBox: ImageView by lazy { contentView.findViewById(R.id.detail_check_box) }
    private val mListLayout: LinearLayout by lazy { contentView.findViewById(R.id.list_layout) }
    private val mDetailLayout: LinearLayout by lazy { contentView.findViewById(R.id.detail_layout) }

    // 排序相关视图
    private val mTimeSortCheckBox: ImageView by lazy { contentView.findViewById(R.id.time_sort_check_box) }
    private val mNameSortCheckBox: ImageView by lazy { contentView.findViewById(R.id.name_sort_check_box) }
    private val mTimeSortLayout: LinearLayout by lazy { contentView.findViewById(R.id.time_sort_layout) }
    private val mNameSortLayout: LinearLayout by lazy { contentView.findViewById(R.id.name_sort_layout) }

    /**
     * Both listeners are optional; with none set, a click still logs the event, moves the check
     * mark and dismisses.
     */
    private var viewModeListener: ViewModeListener? = null
    private var sortListener: SortListener? = null

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.more_popup_show_view, null)
        setContentView(contentView)

        // Width is fixed by the `_150dp` dimension, while height follows the inflated rows.
        width = context.resources.getDimension(R.dimen._150dp).toInt()
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Together, a non-null background drawable and `isOutsideTouchable` let a tap outside
        // dismiss the popup. The transparent drawable leaves the visible fill to the
        // `ShadowLayout` set just below.
        isOutsideTouchable = true
        setBackgroundDrawable(AppCompatResources.getDrawable(context, android.R.color.transparent))

        // 设置背景色
        val shadowLayout = contentView.findViewById<ShadowLayout>(R.id.shadow_layout)
        shadowLayout.setLayoutBackground(
            ITheme.getFillingColor(R.color.popup_background, ITheme.FillingColor.two)
        )

        // 设置复选框图标
        mListCheckBox.visibility = if (isListMode) View.VISIBLE else View.GONE
        mDetailCheckBox.visibility = if (isListMode) View.GONE else View.VISIBLE
        mListCheckBox.setImageDrawable(ITheme.getFillingDrawable(R.drawable.ic_check, ITheme.FillingColor.twelve))
        mDetailCheckBox.setImageDrawable(ITheme.getFillingDrawable(R.drawable.ic_check, ITheme.FillingColor.twelve))

        // 设置点击事件
        mListLayout.setOnClickListener {
            // The listener is told before the check marks change and the popup closes. This class
            // keeps no view mode of its own; it only reflects the value passed in.
            SessionManager.getInstance().logEvent("view_list")
            viewModeListener?.onViewModeChanged(true)
            mListCheckBox.visibility = View.VISIBLE
            mDetailCheckBox.visibility = View.GONE
            dismiss()
        }

        mDetailLayout.setOnClickListener {
            SessionManager.getInstance().logEvent("view_card")
            viewModeListener?.onViewModeChanged(false)
            mListCheckBox.visibility = View.GONE
            mDetailCheckBox.visibility = View.VISIBLE
            dismiss()
        }

        // 设置排序相关
        val isTimeSort = SessionManager.getInstance().getSortType() == 0
        mTimeSortCheckBox.visibility = if (isTimeSort) View.VISIBLE else View.GONE
        mNameSortCheckBox.visibility = if (isTimeSort) View.GONE else View.VISIBLE
        
        mTimeSortCheckBox.setImageDrawable(ITheme.getFillingDrawable(R.drawable.ic_check, ITheme.FillingColor.twelve))
        mNameSortCheckBox.setImageDrawable(ITheme.getFillingDrawable(R.drawable.ic_check, ITheme.FillingColor.twelve))

        // Tapping the row that is already checked still logs the event and notifies the listener
        // again.
        mTimeSortLayout.setOnClickListener {
            SessionManager.getInstance().logEvent("sort_edittime")
            sortListener?.onSortChanged(0)
            mTimeSortCheckBox.visibility = View.VISIBLE
            mNameSortCheckBox.visibility = View.GONE
            dismiss()
        }

        // Sends 1 to the sort listener; nothing in this class stores the choice, so the next popup
        // reads it again from `getSortType()`.
        mNameSortLayout.setOnClickListener {
            SessionManager.getInstance().logEvent("sort_notename")
            sortListener?.onSortChanged(1)
            mTimeSortCheckBox.visibility = View.GONE
            mNameSortCheckBox.visibility = View.VISIBLE
            dismiss()
        }

        // 设置图标
        contentView.findViewById<ImageView>(R.id.list_icon).setImageDrawable(
            ITheme.getFillingDrawable(R.drawable.ic_view_list, ITheme.FillingColor.ten)
        )
        contentView.findViewById<ImageView>(R.id.detail_icon).setImageDrawable(
            ITheme.getFillingDrawable(R.drawable.ic_view_card, ITheme.FillingColor.ten)
        )
        contentView.findViewById<ImageView>(R.id.time_sort_icon).setImageDrawable(
            ITheme.getFillingDrawable(R.drawable.ic_sort_time, ITheme.FillingColor.ten)
        )
        contentView.findViewById<ImageView>(R.id.name_sort_icon).setImageDrawable(
            ITheme.getFillingDrawable(R.drawable.ic_sort_name, ITheme.FillingColor.ten)
        )

        // 设置文本颜色
        val detailTextColor = ITheme.getTextColor(R.color.text_secondary, ITheme.TxtColor.two)
        contentView.findViewById<TextView>(R.id.list_text).setTextColor(detailTextColor)
        contentView.findViewById<TextView>(R.id.detail_text).setTextColor(detailTextColor)
        val defaultTextColor = ITheme.getTextColor(R.color.text_primary, ITheme.TxtColor.one)
        contentView.findViewById<TextView>(R.id.time_sort_text).setTextColor(defaultTextColor)
        contentView.findViewById<TextView>(R.id.name_sort_text).setTextColor(defaultTextColor)
        contentView.findViewById<TextView>(R.id.sort_text).setTextColor(defaultTextColor)
        contentView.findViewById<TextView>(R.id.view_text).setTextColor(defaultTextColor)

        // 设置下划线颜色
        contentView.findViewById<View>(R.id.line).setBackgroundColor(
            ITheme.getFillingColor(R.color.divider_line, ITheme.FillingColor.thirteen)
        )
    }

    fun setViewModeListener(listener: ViewModeListener) {
        viewModeListener = listener
    }

    fun setSortListener(listener: SortListener) {
        sortListener = listener
    }

    /**
     * `showAsDropDown` places the popup at the anchor's bottom-left corner, then shifts it right
     * by `_6dp` and down by `_8dp`.
     */
    fun showBelow(anchor: View) {
        val xOff = context.resources.getDimension(R.dimen._6dp).toInt()
        val yOff = context.resources.getDimension(R.dimen._8dp).toInt()
        showAsDropDown(anchor, xOff, yOff)
    }
}
