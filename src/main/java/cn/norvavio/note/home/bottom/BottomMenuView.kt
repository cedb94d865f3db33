/*
 * Provides a bottom action bar for batch operations on selected notes, with a select-all checkbox,
 * a selected-count label and tabs for pin to top, move, delete and restore. The bar inflates its
 * layout in init, themes its views, and routes every tab click through onClick to the
 * BatchOperationListener set by setActionListener. The listener's isInRecycleBin flag decides
 * which tabs show() displays and what the delete tab does. updateSelection dims and disables the
 * tab row when nothing is selected, and show() and animateHide() slide the bar vertically by its
 * measured height.
 */
package cn.norvavio.note.home.bottom

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import cn.norvavio.note.R
import cn.norvavio.note.base.ITheme

import h3.BatchOperationListener
import h3.SessionManager

class BottomMenuView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Each lazy lookup runs on first access and caches the result, so it must not be read before
     * the inflate call in init, or it would keep a null view.
     */
    private val operationTab by lazy {
        findViewById<LinearLayout>(R.id.operation_bottom_view_layout)
    }

    private val topTab by lazy {
        findViewById<LinearLayout>(R.id.top_bottom_view_ll)
    }

    private val moveTab by lazy {
        findViewById<LinearLayout>(R.id.move_bottom_view_ll)
    }

    private val deleteTab by lazy {
        findViewById<LinearLayout>(R.id.delete_bottom_view_ll)
    }

    private val recoverTab by lazy {
        findViewById<LinearLayout>(R.id.recover_bottom_view_ll)
    }

    private val selectedAllCheckbox by lazy {
        findViewById<CheckBox>(R.id.select_all_bottom_view_checkbox)
    }

    private val selectedCountTv by lazy {
        findViewById<TextView>(R.id.select_count_bottom_view_tv)
    }

    private val selectedAllTv by lazy {
        findViewById<TextView>(R.id.select_all_bottom_view_tv)
    }

    /**
     * Null until setActionListener is called; while null, show() uses the normal tabs and every
     * click action is skipped.
     */
    private var actionListener: BatchOperationListener? = null

    init {
        // Inflating must come first, because the click-listener lines and applyTheme() below are
        // the first reads of the lazy view fields.
        LayoutInflater.from(context).inflate(R.layout.fragment_home_bottom_view, this)
        moveTab.setOnClickListener(this)
        deleteTab.setOnClickListener(this)
        topTab.setOnClickListener(this)
        recoverTab.setOnClickListener(this)
        applyTheme()
    }

    private fun showNormalTabs() {
        recoverTab.visibility = View.GONE
        topTab.visibility = View.VISIBLE
        moveTab.visibility = View.VISIBLE
    }

    private fun showRecoverTabs() {
        recoverTab.visibility = View.VISIBLE
        topTab.visibility = View.GONE
        moveTab.visibility = View.GONE
    }

    /**
     * Only layer 0 of a RippleDrawable background is recoloured, and only when it is a
     * GradientDrawable; any other background is left untouched.
     */
    private fun tintRippleBackground(layout: LinearLayout) {
        val background = layout.background
        if (background is RippleDrawable) {
            val content = background.getDrawable(0)
            if (content is GradientDrawable) {
                content.setColor(
                    ITheme.a(
                        R.color.kd_color_background_bottom,
                        ITheme.FillingColor.two
                    )
                )
            }
        }
    }

    /**
     * Public so it can be called again to recolour the views; besides the init call it only sets
     * colours and drawables and changes no visibility or state.
     */
    fun applyTheme() {
        setBackgroundColor(
            ITheme.a(
                R.color.kd_color_background_bottom,
                ITheme.FillingColor.two
            )
        )
        selectedCountTv.setTextColor(
            ITheme.g(
                R.color.kd_color_text_tertiary, ITheme.TxtColor.three
            )
        )
        val textColor =
            ITheme.g(R.color.kd_color_text_primary, ITheme.TxtColor.one)
        selectedAllTv.setTextColor(textColor)
        findViewById<TextView>(R.id.top_bottom_view_tv).setTextColor(textColor)
        findViewById<TextView>(R.id.move_bottom_view_tv).setTextColor(textColor)
        findViewById<TextView>(R.id.delete_bottom_view_tv).setTextColor(textColor)
        findViewById<TextView>(R.id.recover_bottom_view_tv).setTextColor(textColor)
        findViewById<ImageView>(R.id.top_bottom_view_iv).setImageDrawable(
            ITheme.b(
                R.drawable.ic_bottom_top,
                ITheme.FillingColor.ten
            )
        )
        findViewById<ImageView>(R.id.move_bottom_view_iv).setImageDrawable(
            ITheme.b(
                R.drawable.ic_bottom_move,
                ITheme.FillingColor.ten
            )
        )
        findViewById<ImageView>(R.id.delete_bottom_view_iv).setImageDrawable(
            ITheme.b(
                R.drawable.ic_bottom_delete,
                ITheme.FillingColor.ten
            )
        )
        findViewById<ImageView>(R.id.recover_bottom_view_iv).setImageDrawable(
            ITheme.b(
                R.drawable.ic_bottom_recover,
                ITheme.FillingColor.ten
            )
        )
        findViewById<View>(R.id.line_bottom_view).setBackgroundColor(
            ITheme.a(
                R.color.kd_color_line_regular,
                ITheme.FillingColor.thirteen
            )
        )
        tintRippleBackground(moveTab)
        tintRippleBackground(deleteTab)
        tintRippleBackground(topTab)
        tintRippleBackground(recoverTab)
    }

    fun setActionListener(actionListener: BatchOperationListener?) {
        this.actionListener = actionListener
    }

    /**
     * Only moves the bar down by its measured height; visibility stays VISIBLE, and show() later
     * brings the bar back by animating translationY to 0.
     */
    fun animateHide() {
        if (visibility == VISIBLE) {
            ViewCompat.animate(this).translationY(measuredHeight.toFloat()).start()
        }
    }

    fun isSelectedAll(): Boolean {
        return selectedAllCheckbox.isChecked
    }

    /**
     * The recycle-bin state is read once per call, so the tab set reflects the listener at the
     * moment show() runs.
     */
    fun show() {
        if (actionListener != null && actionListener!!.isInRecycleBin) {
            showRecoverTabs()
        } else {
            showNormalTabs()
        }
        visibility = View.VISIBLE
        // Starting one bar-height below and animating to 0 gives a slide-up effect; if the view
        // has not been measured yet, measuredHeight is 0 and the bar appears without moving.
        translationY = measuredHeight.toFloat()
        ViewCompat.animate(this).translationY(0f).start()
    }

    /**
     * Example: a count of 0 sets alpha to 0.3 and disables all four tabs. A null count shows the
     * text "null" and, since null is not 0, leaves the tabs enabled.
     */
    fun updateSelection(selectCount: Int?, isSelectAll: Boolean) {
        selectedCountTv.text = context.getString(R.string.action_selected, selectCount.toString())
        // Setting isChecked here also fires any OnCheckedChangeListener added through
        // setSelectedAllListener.
        selectedAllCheckbox.isChecked = isSelectAll
        if (selectCount == 0) {
            operationTab.alpha = 0.3f
            moveTab.isEnabled = false
            topTab.isEnabled = false
            deleteTab.isEnabled = false
            recoverTab.isEnabled = false
        } else {
            operationTab.alpha = 1.0f
            moveTab.isEnabled = true
            topTab.isEnabled = true
            deleteTab.isEnabled = true
            recoverTab.isEnabled = true
        }
    }

    override fun onClick(v: View?) {
        // A null view makes the function return with no action.
        when (v?.id ?: return) {
            R.id.move_bottom_view_ll -> {
                SessionManager.getInstance().trackEvent("batch_move")
                actionListener?.moveToFolder()
            }
            R.id.delete_bottom_view_ll -> {
                // Inside the recycle bin the delete tab removes items permanently and sends no
                // tracking event; elsewhere it tracks "batch_delete" and moves items to the
                // recycle bin.
                if (actionListener?.isInRecycleBin == true) {
                    actionListener?.deletePermanently()
                } else {
                    SessionManager.getInstance().trackEvent("batch_delete")
                    actionListener?.moveToRecycleBin()
                }
            }
            R.id.top_bottom_view_ll -> {
                SessionManager.getInstance().trackEvent("batch_topping")
                actionListener?.pinToTop()
            }
            R.id.recover_bottom_view_ll -> {
                actionListener?.restore()
            }
        }
    }

    fun setChecked(checked: Boolean) {
        selectedAllCheckbox.isChecked = checked
    }

    /**
     * A click listener fires only on user taps, unlike the checked-change listener, which also
     * fires on programmatic changes from setChecked and updateSelection.
     */
    fun setSelectedAllClickListener(listener: OnClickListener) {
        selectedAllCheckbox.setOnClickListener(listener)
    }

    fun setSelectedAllListener(listener: CompoundButton.OnCheckedChangeListener) {
        selectedAllCheckbox.setOnCheckedChangeListener(listener)
    }
}
