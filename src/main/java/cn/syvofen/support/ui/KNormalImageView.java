/*
 * Image view that tints its icon with normalIconColor in night mode and sets alpha from its
 * enabled state, which is resolved through parents that share their state. updateAlpha runs at
 * construction, on setEnabled and on each drawable state refresh: disabled gives 0.2 alpha,
 * enabled gives 1.0 (in night mode only when alphaEnabled is on), and in night mode the tint is
 * applied first. The setColorFilter override keeps the night tint from being cleared by a null
 * filter.
 */
package cn.syvofen.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class KNormalImageView extends ImageView {

    public boolean enabled = true;
    public Context context;
    public boolean nightMode;
    public boolean filterEnabled = true;
    private boolean alphaEnabled;
    private int normalIconColor;

    public KNormalImageView(Context context) {
        this(context, null);
    }

    public KNormalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KNormalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @SuppressLint("NewApi")
    public KNormalImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        try {
            // Any exception thrown while reading attributes is swallowed, leaving later fields at
            // their defaults and skipping updateAlpha.
            nightMode = NightModeUtil.isNightMode(context);
            this.context = context;
            // defStyleRes reaches the attribute lookup but not the superclass, which gets the
            // three-argument constructor.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.KNormalImageView, defStyleAttr, defStyleRes);
            normalIconColor = a.getColor(StyleableRes.KNormalImageView_normalIconColor,
                    getResources().getColor(ColorRes.normal_icon_color));
            alphaEnabled = a.getBoolean(StyleableRes.KNormalImageView_alphaEnabled, true);
            filterEnabled = a.getBoolean(StyleableRes.KNormalImageView_filterEnabled, true);

            a.recycle();
            updateAlpha();
        } catch (Exception e) {

        }
    }

    /**
     * Runs for the disabled state: tints in night mode, then sets 0.2 alpha in both modes.
     */
    private void applyNightIcon() {
        if (nightMode) {
            applyIconFilter();
        }
        setLowAlpha();
    }

    private void applyEnabledIcon() {
        if (nightMode) {
            applyNightEnabled();
        } else {
            setFullAlpha();
        }
    }

    private void setFullAlpha() {
        setAlpha(1.0f);
    }

    private void applyIconFilter() {
        if (filterEnabled) {
            setColorFilter(normalIconColor);
        }
    }

    private void applyNightEnabled() {
        applyIconFilter();
        // With alphaEnabled false the night-mode enabled state leaves alpha unchanged.
        if (alphaEnabled) {
            setFullAlpha();
        }
    }

    private void setLowAlpha() {
        setAlpha(0.2f);
    }

    private void updateAlpha() {
        if (!isViewEnabled(this)) {
            applyNightIcon();
        } else {
            applyEnabledIcon();
        }
    }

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
    public void setColorFilter(ColorFilter cf) {
        // A null filter in night mode with filtering on restores the icon tint instead of clearing
        // it.
        if (cf == null && nightMode && filterEnabled) {
            super.setColorFilter(normalIconColor);
        } else {
            super.setColorFilter(cf);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
        updateAlpha();
    }

    public void setNormalIconColor(int normalIconColor) {
        // Only stores the color; it shows at the next updateAlpha or null filter call.
        this.normalIconColor = normalIconColor;
    }

}
