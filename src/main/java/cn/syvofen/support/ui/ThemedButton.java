/*
 * Subclasses the platform Button and adds no behaviour, so it looks and acts exactly like a
 * Button.
 */
package cn.syvofen.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Base of the UI library's button (KWButton): a platform Button.
 */
public class ThemedButton extends Button {
    public ThemedButton(Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one layout inflation calls.
     */
    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from API level 21; the annotation silences
     * lint, so this must not be called below that level.
     */
    @SuppressLint("NewApi")
    public ThemedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
