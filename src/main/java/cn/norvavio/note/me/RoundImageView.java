/*
 * Draws its image clipped to a circle centred in the view, with an optional stroked ring set
 * through setBorder. onSizeChanged stores the size, takes half the shorter side as radius, and
 * sets bounds to the square around the centre. onDraw draws the image into an offscreen layer of
 * those bounds, masks it with a filled circle, restores, then strokes the border. clipPath and
 * borderPaint are scratch objects shared by every draw step and reset before each use.
 */
package cn.norvavio.note.me;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * user's avatar is round image
 */
public class RoundImageView extends AppCompatImageView {

    private Path clipPath;
    private Paint borderPaint;
    private RectF bounds;
    private Xfermode xfermode;
    private int borderWidth;
    private int outterBorderWidth;
    private int borderColor;
    private int outterBorderColor;
    private int viewWidth;
    private int viewHeight;
    private float radius;
    private boolean hasBorder;
    private boolean hasOutterBorder;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clipPath = new Path();
        borderPaint = new Paint();
        bounds = new RectF();
        // DST_IN keeps the image already in the layer only where the drawn circle is opaque, so
        // pixels outside the circle become transparent.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    /**
     * if an extra border needed, 2 steps:
     * <p>1.{@link #setBorder(int, int)}</p>
     * <p>2.paint directly in {@link #onDraw(Canvas)}</p>
     */
    private void drawBorders(Canvas canvas) {
        // A stroke is centred on its path, so the radius is pulled in by half the width to keep
        // the ring inside the circle. For example, radius 50 and width 4 put the path at 48, and
        // the stroke covers 46 to 50.
        float br = borderWidth / 2.0f;
        drawBorderCircle(canvas, borderWidth, borderColor, radius - br);
        if (hasOutterBorder) {
            br = outterBorderWidth / 2.0f;
            drawBorderCircle(canvas, outterBorderWidth, outterBorderColor, radius - borderWidth - br);
        }
    }

    private void drawBorderCircle(Canvas canvas, int width, int color, float radius) {
        preparePaint(width, color);
        clipPath.addCircle(viewWidth / 2.0f, viewHeight / 2.0f, radius, Path.Direction.CCW);
        canvas.drawPath(clipPath, borderPaint);
    }

    private void preparePaint(int width, int color) {
        clipPath.reset();
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Only stores the values; the ring appears the next time onDraw runs.
     */
    public void setBorder(int width, int color) {
        hasBorder = true;
        borderColor = color;
        borderWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offscreen layer confines the DST_IN mask to this view's own pixels, so what lies
        // beneath the view is not erased; restore then composites the masked result.
        canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        float sw = 1.0f * viewWidth / viewWidth;
        float sh = 1.0f * viewHeight / viewHeight;
        canvas.scale(sw, sh, viewWidth / 2.0f, viewHeight / 2.0f);
        super.onDraw(canvas);
        // Clears the stroke style and colour left on the shared paint by the previous frame's
        // border drawing before the fill mask is drawn.
        borderPaint.reset();
        clipPath.reset();
        clipPath.addCircle(viewWidth / 2.0f, viewHeight / 2.0f, radius, Path.Direction.CCW);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setXfermode(xfermode);
        canvas.drawPath(clipPath, borderPaint);
        // The transfer mode is cleared so the border strokes that follow draw normally.
        borderPaint.setXfermode(null);
        canvas.restore();

        // Borders are drawn after restore, on the main canvas, so the mask does not clip them.
        if (hasBorder) {
            drawBorders(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // For a 120×80 view, the radius is 40 and bounds span (20, 0) to (100, 80).
        radius = Math.min(w, h) / 2.0f;
        bounds.set(viewWidth / 2.0f - radius, viewHeight / 2.0f - radius,
                viewWidth / 2.0f + radius, viewHeight / 2.0f + radius);
    }
}
