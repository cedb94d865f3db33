/*
 * Switch whose performClick records a flag that the isLaidOut override reads; setClicked can also
 * set or clear that flag directly.
 */
package cn.syvofen.support.ui;

import android.content.Context;
import android.util.AttributeSet;

class KSwitch extends ThemedSwitch {
    private boolean clicked;

    public KSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        //noinspection ConstantConditions
        return KSwitch.class.getName();
    }

    // Once clicked, the switch always reports itself as laid out.
    @Override
    public boolean isLaidOut() {
        return clicked || super.isLaidOut();
    }

    @Override
    public boolean performClick() {
        // The flag is set before super runs, so isLaidOut already reads true while the click is
        // handled.
        setClicked(true);
        return super.performClick();
    }
}
