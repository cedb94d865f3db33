/*
 * Subclasses the platform Switch and adds no behaviour; only the two-argument constructor that
 * layout inflation uses exists, so creating one in code needs an attribute set.
 */
package cn.syvofen.support.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Base of the UI library's switch (KSwitch): a platform Switch.
 */
public class ThemedSwitch extends Switch {
    public ThemedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
