/*
 * A FrameLayout that dims itself and all its children by drawing through a translucent layer.
 * refreshDrawableState recomputes the alpha and redraws: it drops when the view is disabled, or
 * when it is pressed below API 21.
 */
package cn.norvavio.note.me;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AlphaFrameLayout extends FrameLayout{
    private int alpha;

    public AlphaFrameLayout(Context context) {
        this(context, null);
    }

    public AlphaFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaFrameLayout(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        this.alpha = 255;
        applyAttributes(attrs);
    }

    /**
     * Reads android:enabled from the XML attributes and defaults to enabled when it is absent.
     */
    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            setEnabled(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // At full alpha (255) no layer is made. Otherwise the whole view is drawn offscreen and
        // composited at this.alpha, and restore balances the save.
        if (255 != this.alpha) {
            canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(), getHeight(), this.alpha, 31);
        }
        super.draw(canvas);
        if (255 != this.alpha) {
            canvas.restore();
        }
    }

    @Override
    public void refreshDrawableState() {
        if (isEnabled()) {
            // Disabled gives 71 of 255, about 28 percent opacity; pressed below API 21 gives 76,
            // about 30 percent.
            if (Build.VERSION.SDK_INT < 21 && isPressed()) {
                this.alpha = 76;
            } else {
                this.alpha = 255;
            }
        } else {
            this.alpha = 71;
        }
        super.refreshDrawableState();
        invalidate();
    }
}
