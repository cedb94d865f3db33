/*
 * Linear layout that sets its alpha from its own enabled flag and a night mode flag: 0.2 when
 * disabled, 0.9 when enabled in night mode, 1.0 otherwise.
 */
package cn.syvofen.support.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.norvavio.note.base.ITheme;

public class KColorfulLinearLayout extends LinearLayout {
    protected boolean enabled = true;
    protected boolean nightMode;

    public KColorfulLinearLayout(Context context) {
        super(context);
    }

    public KColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Only this constructor reads night mode and applies alpha at construction; the other two
     * leave nightMode false and alpha untouched.
     */
    public KColorfulLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        nightMode = ITheme.isNightMode();
        updateAlpha();
    }

    private void applyDisabled() {
        setLowAlpha();
    }

    private void applyEnabled() {
        if (nightMode) {
            applyNightEnabled();
        } else {
            setFullAlpha();
        }
    }

    private void setFullAlpha() {
        setAlpha(1.0f);
    }

    private void setDimAlpha() {
        setAlpha(0.9f);
    }

    private void applyNightEnabled() {
        setDimAlpha();
    }

    private void setLowAlpha() {
        setAlpha(0.2f);
    }

    private void updateAlpha() {
        // Uses the stored flag, not isEnabled or parent state; setEnabled updates the flag before
        // calling this.
        if (!enabled) {
            applyDisabled();
        } else {
            applyEnabled();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies alpha on a configuration change, using the nightMode stored at construction.
        updateAlpha();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
        updateAlpha();
    }
}
