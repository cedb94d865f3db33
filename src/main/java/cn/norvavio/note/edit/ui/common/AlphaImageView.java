/*
 * ImageView that dims itself by drawing through an offscreen alpha layer: fully opaque when
 * enabled, alpha 71 of 255 when disabled, and 76 when pressed on API levels below 21. The alpha is
 * recomputed in refreshDrawableState, which then invalidates so draw picks it up.
 */
package cn.norvavio.note.edit.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaImageView extends ImageView {
    public AlphaImageView(Context context) {
        super(context);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyEnabledAttribute(attrs);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyEnabledAttribute(attrs);
    }

    /**
     * Reads android:enabled straight from the attribute set, defaulting to true; only the
     * constructors that receive attributes apply it.
     */
    private void applyEnabledAttribute(AttributeSet attrs) {

        if (attrs != null) {
            boolean enabled = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android",
                    "enabled", true);
            setEnabled(enabled);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A layer is saved only when alpha is below full, and the restore uses the same test, so
        // save and restore stay paired.
        if (255 != alpha) {
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        }
        super.draw(canvas);
        if (255 != alpha) {
            canvas.restore();
        }

    }

    private int alpha=0xFF;
    @Override
    public void refreshDrawableState() {
        final boolean enabled = isEnabled();
        if (enabled) {
            // 0.3 * 255 is 76.5, which the int cast truncates to 76.
            alpha = (Build.VERSION.SDK_INT < 21 && isPressed()) ? (int) (0.3 * 255) : 0xFF;
        } else {
            alpha = 71;
        }
        super.refreshDrawableState();
        invalidate();
    }
}
