/*
 * Caps the scroll view's height at a value set at run time; measurement is unchanged until
 * setMaxHeight is called.
 */
package cn.norvavio.note.main.helper

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * 限制最大高度的 NestedScrollView
 */
class MaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private var maxHeight: Int = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = if (maxHeight < Int.MAX_VALUE)
            // Replaces the parent's height spec entirely, so a cap of 400 allows up to 400 px
            // whatever the parent offered.
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    fun setMaxHeight(h: Int) {
        maxHeight = h
        // Re-runs measurement so the new cap applies.
        requestLayout()
    }
}
