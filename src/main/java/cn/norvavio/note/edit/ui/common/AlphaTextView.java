/*
 * TextView with the same alpha-layer dimming as AlphaImageView: alpha 71 when disabled, 76 when
 * pressed below API 21, full otherwise. Unlike AlphaImageView, it does not read android:enabled
 * itself.
 */
package cn.norvavio.note.edit.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlphaTextView extends TextView {
    public AlphaTextView(Context context) {
        super(context);
    }

    public AlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // The offscreen layer is used only at partial alpha; full alpha draws directly.
        if (255 != alpha) {
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        }
        super.draw(canvas);
        if (255 != alpha) {
            canvas.restore();
        }

    }

    /**
     * Recomputed on each refreshDrawableState.
     */
    private int alpha=0xFF;

    @Override
    public void refreshDrawableState() {
        final boolean enabled = isEnabled();
        if (enabled) {
            alpha = (Build.VERSION.SDK_INT < 21 && isPressed()) ? (int) (0.3 * 255) : 0xFF;
        } else {
            alpha = 71;
        }
        super.refreshDrawableState();
        invalidate();
    }
}
