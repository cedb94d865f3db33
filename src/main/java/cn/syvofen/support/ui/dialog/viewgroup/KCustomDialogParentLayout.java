/*
 * Wraps a dialog's content in a LinearLayout that can cap its own size. After a normal measure,
 * when limitHeight is on, the height is capped at a fraction of the screen height plus twice a
 * margin. The width is capped at DisplayUtil's maximum only if the hosting activity is
 * width-limited. The view measures a second time only when one of the caps actually applied. It
 * can also request a new layout each time its window gains focus.
 */
package cn.syvofen.support.ui.dialog.viewgroup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.DisplayUtil;

import cn.syvofen.support.ui.NightModeUtil;

public class KCustomDialogParentLayout extends LinearLayout {

    private boolean limitHeight = false;
    /**
     * Float division gives 0.75; integer 3 / 4 would give 0.
     */
    private float heightRatio = 3f / 4;
    private final int horizontalMargin;
    private boolean relayoutOnWindowFocused;

    public KCustomDialogParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Computed once here from 10dip plus DisplayUtil's offset, so later display changes do not
        // update it.
        horizontalMargin = (int)(NightModeUtil.dip2px(context, 10f) + DisplayUtil.getMarginOffset(context) * 1.0f);
    }

    /**
     * Neither setter requests a layout, so the new values take effect on the next measure pass.
     */
    public void configureHeightLimit(boolean limitHeight, float heightRatio) {
        setLimitHeight(limitHeight);
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (limitHeight) {
            boolean doneMeasure = false;
            int measureHeight = getMeasuredHeight();
            // The cap comes from the screen height, not the parent's spec: a 2000px screen, ratio
            // 0.75 and a 30px margin give 1500 + 60 = 1560.
            int maxHeight = (int)(DisplayUtil.getScreenHeight(getContext()) * heightRatio) + horizontalMargin * 2;
            int height;
            // Forcing EXACTLY makes the second measure lay the children out within the cap instead
            // of their natural height.
            if (measureHeight > maxHeight) {
                height = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                doneMeasure = true;
            } else {
                height = heightMeasureSpec;
            }

            // Only one ContextWrapper layer is unwrapped; a context nested deeper leaves activity
            // null and skips the width cap.
            Activity activity = null;
            if (getContext() instanceof Activity) {
                activity = (Activity) getContext();
            } else if (getContext() instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    activity = (Activity) baseContext;
                }
            }
            int width;
            // The width cap is checked only inside the limitHeight branch, so with limitHeight off
            // neither dimension is capped.
            if (activity != null && DisplayUtil.isWidthLimited(activity)) {
                int measureWidth = getMeasuredWidth();
                int maxWidth = DisplayUtil.getMaxWidth(getContext());
                if (measureWidth > maxWidth) {
                    width = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                    doneMeasure = true;
                } else {
                    width = widthMeasureSpec;
                }
            } else {
                width = widthMeasureSpec;
            }

            // If neither cap applied, the first measurement stands; otherwise the uncapped
            // dimension keeps its original spec.
            if (doneMeasure) {
                super.onMeasure(width, height);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Layout is requested only when focus is gained and the flag is set; losing focus does
        // nothing.
        if (relayoutOnWindowFocused && hasWindowFocus) {
            requestLayout();
        }
    }

    /**
     * 设置该ViewGroup是否限制高度
     */
    public void setLimitHeight(boolean limitHeight) {
        this.limitHeight = limitHeight;
    }

    public void setRelayoutOnWindowFocused(boolean relayoutOnWindowFocused) {
        this.relayoutOnWindowFocused = relayoutOnWindowFocused;
    }
}
