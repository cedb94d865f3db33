/*
 * Draws a loading spinner: a full ring in circleBgColor with a 120 degree arc in circleColor on
 * top, and an optional line of text centered below, all with one shared Paint. Each onDraw
 * advances the start angle by loadingStep and calls invalidate while animating is true, so the
 * view redraws frame after frame. Attaching to a window or setVisibility(VISIBLE) starts that
 * loop; detaching or hiding stops it. Without an exact size, onMeasure uses the ring, stroke width
 * and text metrics.
 */
package cn.syvofen.support.ui.circleloadingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.syvofen.support.ui.StyleableRes;

import resources.LoaderResHelper;

public class CircleLoaderView extends View {

    private LoaderResHelper resHelper;
    private Paint paint;
    private int arcSweep = 120;
    /**
     * Degrees added per frame; the default 9 takes 40 frames for a full turn.
     */
    private int loadingStep = 9;
    /**
     * Start angle of both arcs, advanced in drawCircle; with the default step it reaches exactly
     * 360 and wraps to 0.
     */
    private int currentAngle;
    private int bgColor;
    private int circleColor;
    private int circleBgColor;
    private int circleRadius;
    private int strokeWidth;
    private int textColor;
    private int textSize;
    private int textStrokeWidth;
    /**
     * Gap between ring and text; a zero from attributes is replaced with a size derived from text
     * height.
     */
    private int textPadding = 0;
    private String text;
    private boolean fakeBold;

    boolean animating = true;
    /**
     * These flags record which settings the shared Paint holds; clearing both makes the next draw
     * reapply everything.
     */
    private boolean paintInitialized = false;
    private boolean textPaintInitialized = false;

    public CircleLoaderView(Context context) {
        // No attributes are read here: text stays null and every size and color stays 0 until a
        // setter is called.
        super(context);
        resHelper = new LoaderResHelper(getContext());
        paint = new Paint();
    }

    public CircleLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resHelper = new LoaderResHelper(getContext());
        paint = new Paint();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.CircleLoaderView);

        text = typedArray.getString(StyleableRes.CircleLoaderView_text);
        // Null or empty text becomes an empty string, so text measuring and drawing never get
        // null.
        text = TextUtils.isEmpty(text) ? "" : text;
        textSize = (int) typedArray.getDimension(StyleableRes.CircleLoaderView_textSize, resHelper.toTextSize(14));
        circleRadius = (int) typedArray.getDimension(StyleableRes.CircleLoaderView_circleRadius, resHelper.toRadius(12));
        strokeWidth = (int) typedArray.getDimension(StyleableRes.CircleLoaderView_strokeWidth, resHelper.toStrokeWidth(4));
        textColor = typedArray.getColor(StyleableRes.CircleLoaderView_textColor, resHelper.getMainColor());
        fakeBold = typedArray.getBoolean(StyleableRes.CircleLoaderView_fakeBold, true);
        circleColor = typedArray.getColor(StyleableRes.CircleLoaderView_circleColor, resHelper.getMainColor());
        circleBgColor = typedArray.getColor(StyleableRes.CircleLoaderView_circleBgColor, resHelper.getBgColor());
        bgColor = typedArray.getColor(StyleableRes.CircleLoaderView_bgColor, Color.TRANSPARENT);
        // Captured from the fresh Paint before any stroke width is set, so text keeps Paint's
        // default stroke width of 0.
        textStrokeWidth = (int) paint.getStrokeWidth();
        textPadding = (int) typedArray.getDimension(StyleableRes.CircleLoaderView_textPadding, 0);
        loadingStep = typedArray.getInt(StyleableRes.CircleLoaderView_loadingStep, 9);
        if (textPadding == 0) {
            // Text settings go on the Paint first so the metrics match textSize. Ascent is
            // negative, so bottom minus ascent is the full text height; for ascent -30 and bottom
            // 8 the padding is 38 * 0.6, truncated to 22.
            initTextPaint();
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            textPadding = (int) ((fontMetricsInt.bottom - fontMetricsInt.ascent) * 0.6);
        }

        typedArray.recycle();
    }

    private void drawCircle(Canvas canvas, int top) {
        currentAngle += loadingStep;
        if (currentAngle == 360) {
            currentAngle = 0;
        }

        initCirclePaint();

        int circleDiameter = circleRadius * 2;

        RectF rectF = new RectF();
        // Centers the ring horizontally with integer division; width 101 and radius 12 give a left
        // edge of 50 - 12 = 38.
        rectF.left = getWidth() / 2 - circleDiameter / 2;
        rectF.top = top;
        rectF.right = rectF.left + circleDiameter;
        rectF.bottom = rectF.top + circleDiameter;

        // The full background ring is drawn before the arc so the arc stays visible on top.
        paint.setColor(circleBgColor);
        canvas.drawArc(rectF, currentAngle, 360, false, paint);

        paint.setColor(circleColor);
        canvas.drawArc(rectF, currentAngle, arcSweep, false, paint);
    }

    private void drawText(Canvas canvas, int top) {
        initTextPaint();
        Paint.FontMetricsInt fontMetricsInt =
                paint.getFontMetricsInt();

        int textWidth = (int) paint.measureText(text);
        // A baseline at top minus ascent puts the top of the text at top.
        canvas.drawText(text, getWidth() / 2 - textWidth / 2, top - fontMetricsInt.ascent, paint);
    }

    private int resolveHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY uses the given size, AT_MOST caps the default height at it, and UNSPECIFIED uses
        // the default height.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getDefaultHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int resolveWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getDefaultWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private void onWindowAttached() {

    }

    /**
     * Circle and text setup share one Paint. Each init applies its settings again whenever the
     * other init has run since, and colors are set again at each draw.
     */
    private void initCirclePaint() {
        if (!paintInitialized) {
            textPaintInitialized = false;
            paint.setAntiAlias(true);
            paint.setColor(circleColor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paintInitialized = true;
        }
    }

    private void initTextPaint() {
        if (!textPaintInitialized) {
            paintInitialized = false;
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(textStrokeWidth);
            paint.setFakeBoldText(fakeBold);
            textPaintInitialized = true;
        }
    }

    private int getDefaultHeight() {
        // Ring diameter plus one stroke width, then text height and padding when text is present;
        // radius 24, stroke 8, text height 38 and padding 22 give 56 + 22 + 38 = 116.
        int circleHeight = circleRadius * 2 + strokeWidth;
        if (TextUtils.isEmpty(text)) {
            return circleHeight;
        }

        initTextPaint();
        Paint.FontMetricsInt fontMetricsInt =
                paint.getFontMetricsInt();
        int textHeight = fontMetricsInt.bottom - fontMetricsInt.ascent;
        return circleHeight + textPadding + textHeight;
    }

    private int getDefaultWidth() {
        int defaultWidth = circleRadius * 2 + strokeWidth;
        if (TextUtils.isEmpty(text)) {
            return defaultWidth;
        }

        initTextPaint();
        Paint.FontMetricsInt fontMetricsInt =
                paint.getFontMetricsInt();
        int textWidth = (int) paint.measureText(text);
        if (textWidth > defaultWidth) {
            return textWidth;
        }

        return defaultWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        // Restarts the animation and clears both Paint flags so the next draw applies all settings
        // again.
        animating = true;
        paintInitialized = false;
        textPaintInitialized = false;
        super.onAttachedToWindow();
        onWindowAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        animating = false;
        paintInitialized = false;
        textPaintInitialized = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bgColor != Color.TRANSPARENT) {
            canvas.drawColor(bgColor);
        }

        initTextPaint();
        Paint.FontMetricsInt fontMetricsInt =
                paint.getFontMetricsInt();
        int textHeight = fontMetricsInt.bottom - fontMetricsInt.ascent;

        if (!TextUtils.isEmpty(text)) {
            // The circle block is (radius + stroke) * 2, then padding and text; radius 24, stroke
            // 8, text height 38 and padding 22 give 124, so a 200 pixel tall view starts the ring
            // at 100 - 62 = 38 and the text at 38 + 64 + 22 = 124.
            int heightSum = (circleRadius + strokeWidth) * 2 + textHeight + textPadding;
            int margin = getHeight() / 2 - heightSum / 2;

            drawCircle(canvas, margin);
            drawText(canvas, margin + (circleRadius + strokeWidth) * 2 + textPadding);

            if (animating) {
                // Calling invalidate from onDraw schedules the next frame, which keeps the spinner
                // turning.
                invalidate();
            }
        } else {
            int margin = getHeight() / 2 - circleRadius * 2 / 2;
            drawCircle(canvas, margin);

            if (animating) {
                invalidate();
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveWidth(widthMeasureSpec), resolveHeight(heightMeasureSpec));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        paintInitialized = false;
        textPaintInitialized = false;
    }

    public void setCircleBgColor(int circleBgColor) {
        this.circleBgColor = circleBgColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    /**
     * The circle setters only store the value without requesting layout or a redraw; a running
     * animation picks them up on its next frame.
     */
    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setCircleStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setLoadingStep(int loadingStep) {
        // Zero or negative steps are ignored and the previous step is kept.
        if (loadingStep <= 0) {
            return;
        }
        this.loadingStep = loadingStep;
    }

    @Override
    public void setVisibility(int v) {
        // Repeating the current visibility changes nothing; otherwise only VISIBLE keeps the
        // animation running.
        if (v == getVisibility()) {
            return;
        }

        animating = v == View.VISIBLE;
        super.setVisibility(v);
    }
}
