/*
 * Custom view that draws a line with five tick marks and an optional bubble drawable on the chosen
 * step. Step positions come from stepX, which both drawing and touch handling use. Touches snap to
 * the nearest step and notify listeners only when the step changes, while setRank sets the step
 * without notifying anyone.
 */
package cn.norvavio.note.base.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A seek bar of five steps with a bubble on the chosen one. The rank is the step from 1, the
 * progress the step from 0.
 */
public class MaterialBubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, int rank);
    }

    private static final int STEPS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnProgressChangedListener> listeners = new ArrayList<OnProgressChangedListener>();
    private Drawable bubbleDrawable;
    private int progress = 0;

    public MaterialBubbleSeekBar(Context context) {
        this(context, null);
    }

    public MaterialBubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setRank(int rank) {
        // Rank 1 to 5 maps to progress 0 to 4; out-of-range ranks are clamped, e.g. 9 gives 4 and
        // 0 gives 0.
        progress = Math.max(0, Math.min(STEPS - 1, rank - 1));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBarColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setBubbleDrawable(Drawable drawable) {
        bubbleDrawable = drawable;
        invalidate();
    }

    public void addProgressListener(OnProgressChangedListener listener) {
        // Duplicates are skipped, so a listener is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private float radius() {
        // 14 dp converted to pixels; it is also how far the first and last steps sit from the
        // edges.
        return 14 * getResources().getDisplayMetrics().density;
    }

    private float stepX(int step) {
        float r = radius();
        // Spreads the steps evenly between the insets, e.g. at width 400 px and density 1, r is 14
        // and step 2 sits at 14 + 372 × 2 / 4 = 200.
        return r + (getWidth() - 2 * r) * step / (STEPS - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float tick = radius() / 2;
        canvas.drawLine(stepX(0), cy, stepX(STEPS - 1), cy, paint);
        for (int i = 0; i < STEPS; i++) {
            canvas.drawLine(stepX(i), cy - tick, stepX(i), cy + tick, paint);
        }
        if (bubbleDrawable != null) {
            int r = (int) radius();
            int cx = (int) stepX(progress);
            // The bubble is a square of twice the radius, centred on the step.
            bubbleDrawable.setBounds(cx - r, (int) cy - r, cx + r, (int) cy + r);
            bubbleDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled or not yet laid out, the view does not consume touches.
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        float span = stepX(STEPS - 1) - stepX(0);
        // Snaps to the nearest step: in the 400 px example, x = 120 gives (120 − 14) × 4 / 372 ≈
        // 1.14, which rounds to 1.
        int step = Math.round((event.getX() - stepX(0)) * (STEPS - 1) / span);
        step = Math.max(0, Math.min(STEPS - 1, step));
        if (step != progress) {
            progress = step;
            invalidate();
            for (OnProgressChangedListener listener : listeners) {
                listener.onProgressChanged(progress, progress + 1);
            }
        }
        // Consumes every touch, so dragging keeps moving the bubble.
        return true;
    }
}
