/*
 * Vertical LinearLayout used as the dialog root that can cap its own height. With limitHeight on,
 * it measures normally and, if taller than 75% of the screen height plus a shadow margin at top
 * and bottom, measures again at exactly that height.
 */
package cn.norvavio.note.base.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.norvavio.note.base.DimenRes;
import cn.norvavio.note.base.util.DisplayUtil;

public class CustomDialogParentLayout extends LinearLayout {
    private float maxHeightRatio;
    private int shadowPadding;
    private boolean limitHeight;

    public CustomDialogParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.limitHeight = false;
        this.maxHeightRatio = 0.75f;
        // Shadow margin in px: the shadow elevation dimension plus 1 dp.
        this.shadowPadding = (int)(this.getResources().getDimension(DimenRes.phone_public_dialog_shadow_elevation) + 1.0f * DisplayUtil.getDensity(context));
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        if (this.limitHeight) {
            // Cap the height to a share of the screen height plus the shadow on both sides
            int maxHeight = (int)(this.maxHeightRatio * DisplayUtil.getScreenHeight(this.getContext())) + this.shadowPadding * 2;
            // Example: a 2000px screen and a 12px margin give a cap of 1500 + 24 = 1524px, and a
            // taller result is measured again at exactly 1524px.
            if (this.getMeasuredHeight() > maxHeight) {
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
            }
        }
    }

    public void setLimitHeight(boolean isLimitHeight) {
        this.limitHeight = isLimitHeight;
    }
}
