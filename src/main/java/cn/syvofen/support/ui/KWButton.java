/*
 * Button whose setEnabled also sets alpha, 1.0 when enabled and 0.2 when disabled; the
 * constructors only forward to the themed superclass.
 */
package cn.syvofen.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class KWButton extends ThemedButton {

    public KWButton(Context context) {
        super(context);
    }

    public KWButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KWButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument View constructor exists from API 21, hence the NewApi suppression.
     */
    @SuppressLint("NewApi")
    public KWButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.2f);
    }
}
