/*
 * Image view that sets its own alpha from its enabled state, the night mode read at construction
 * and a filter flag. updateAlpha picks the value: 0.2 when disabled, 0.9 when enabled in night
 * mode, 1.0 when enabled in day mode, and no change when enabled with the filter off. It runs at
 * construction, on each setEnabled call and on each drawable state refresh.
 */
package cn.syvofen.support.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class KColorfulImageView extends ImageView {
    public boolean enabled = true;
    public boolean nightMode;
    private boolean commonFilter;

    public KColorfulImageView(Context context) {
        this(context, null);
    }

    public KColorfulImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KColorfulImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Night mode is read once here; no other line updates it.
        nightMode = NightModeUtil.isNightMode(context);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.KColorfulImageView);
        commonFilter = a.getBoolean(StyleableRes.KColorfulImageView_needCommonFilter, true);
        a.recycle();
        updateAlpha();
    }

    private void applyDisabledAlpha() {
        setLowAlpha();
    }

    private void applyEnabledAlpha() {
        // With the filter off an enabled view keeps its current alpha; setNeedCommonFilter(false)
        // is what sets 1.0 in that case.
        if (commonFilter) {
            if (nightMode) {
                applyNightAlpha();
            } else {
                setFullAlpha();
            }
        }
    }

    private void setFullAlpha() {
        setAlpha(1.0f);
    }

    private void setDimAlpha() {
        setAlpha(0.9f);
    }

    private void applyNightAlpha() {
        setDimAlpha();
    }

    private void setLowAlpha() {
        setAlpha(0.2f);
    }

    private void updateAlpha() {
        if (!isViewEnabled(this)) {
            applyDisabledAlpha();
        } else {
            applyEnabledAlpha();
        }
    }

    /**
     * With duplicate parent state on, the check moves up to the parent, so the first view in the
     * chain that doesn't duplicate its parent's state decides; a child inside a disabled parent
     * reports false.
     */
    public boolean isViewEnabled(View view) {
        if (view.isDuplicateParentStateEnabled()
                && view.getParent() != null
                && view.getParent() instanceof View) {
            return isViewEnabled((View) view.getParent());
        }
        return view.isEnabled();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        updateAlpha();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
        updateAlpha();
    }

    public void setNeedCommonFilter(boolean isNeed) {
        commonFilter = isNeed;
        if (isNeed) {
            updateAlpha();
        } else {
            if (!isViewEnabled(this)) {
                setLowAlpha();
            } else {
                setFullAlpha();
            }
        }
    }

}
