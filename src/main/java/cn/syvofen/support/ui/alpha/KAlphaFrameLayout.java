/*
 * Frame layout that routes child drawing through AlphaPressHelper and exposes drawChildWithAlpha,
 * which draws a child through the superclass. isAlphaEnabled reports true, and setEnabled ties the
 * helper's press alpha to the enabled state.
 */
package cn.syvofen.support.ui.alpha;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.syvofen.support.ui.AlphaPressHelper;
import cn.syvofen.support.ui.AlphaChildView;

public class KAlphaFrameLayout extends FrameLayout implements AlphaChildView {
    private AlphaPressHelper alphaHelper;

    public KAlphaFrameLayout(Context context) {
        super(context);
        initHelpers(context, null);
    }

    public KAlphaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelpers(context, attrs);
    }

    public KAlphaFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers(context, attrs);
    }

    private void initHelpers(Context context, AttributeSet attrs) {
        alphaHelper = new AlphaPressHelper(context, this);
        alphaHelper.init(context, attrs);
    }

    @Override
    public boolean drawChildWithAlpha(Canvas canvas, View child, long drawingTime) {
        // Goes to super.drawChild, because the drawChild override here routes through the helper
        // and calling it would go back to the helper.
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean isAlphaEnabled() {
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Until initHelpers runs after the superclass constructor, the helper is null and children
        // draw without it.
        return alphaHelper != null
                ? alphaHelper.drawChild(canvas, child, drawingTime)
                : super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        //noinspection ConstantConditions
        return KAlphaFrameLayout.class.getName();
    }

    @Override
    public void refreshDrawableState() {
        // The helper is null during the superclass constructor, hence the check.
        if (alphaHelper != null)
            alphaHelper.refreshDrawableState();
        super.refreshDrawableState();
    }

    public void setEnablePressAlpha(boolean enabled) {
        if (alphaHelper != null) {
            alphaHelper.setEnablePressAlpha(enabled);
        }
    }

    public void setEnablePressAlphaWhenRipple(boolean enabled) {
        if (alphaHelper != null) {
            alphaHelper.setEnablePressAlphaWhenRipple(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling turns press alpha on and disabling turns it off, replacing any earlier
        // setEnablePressAlpha value.
        setEnablePressAlpha(enabled);
    }
}
