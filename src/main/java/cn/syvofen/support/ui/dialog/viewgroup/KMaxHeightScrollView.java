/*
 * A ScrollBase that reports its own height from the first child's measured height, or from the
 * exact spec if one is given. That height is capped by maxHeight when maxHeight is positive.
 * maxHeight comes from an XML attribute or the setter, and -1 means no cap.
 */
package cn.syvofen.support.ui.dialog.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import cn.syvofen.support.ui.StyleableRes;

import scroll.ScrollBase;

public class KMaxHeightScrollView extends ScrollBase {

    public KMaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KMaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if ( attrs != null ) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.KMaxHeightScrollView);
            // The field initializer has already set maxHeight to -1, so a missing attribute leaves
            // it uncapped.
            maxHeight = ta.getDimensionPixelSize(
                    StyleableRes.KMaxHeightScrollView_maxHeight,
                    maxHeight);
            ta.recycle();
        }
    }

    public int maxHeight = -1;

    /**
     * No layout is requested, so a new cap applies only on the next measure.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }


    private int computeHeight(int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // For AT_MOST and UNSPECIFIED the parent's bound is ignored and the first child's height
        // is used, so at least one child must be present. An AT_MOST 800 spec with a 1200px child
        // gives 1200, or 600 with maxHeight 600.
        if (mode != MeasureSpec.EXACTLY) {
            height = getChildAt(0).getMeasuredHeight();
        }
        if (maxHeight > 0) {
            height = Math.min(height, maxHeight);
        }
        return height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Width is always the spec size, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                computeHeight(heightMeasureSpec));
    }
}
