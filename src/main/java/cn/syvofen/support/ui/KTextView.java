/*
 * Text view that hands press-alpha drawing to AlphaPressHelper and measuring and text sizing to
 * AutoSizeHelper. The helpers call back through applyTextSize and applyMeasure, which reach the
 * superclass directly, so their work doesn't loop back into the overrides here. Both helpers are
 * created after the superclass constructor returns, so each override checks for null and falls
 * back to plain superclass behavior until then.
 */
package cn.syvofen.support.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class KTextView extends ThemedTextView implements AlphaChildView, TextSizeMeasurer {
    private AlphaPressHelper alphaHelper;
    private AutoSizeHelper autoSizeHelper;

    public KTextView(Context context) {
        super(context);
        initHelpers(context, null);
    }

    public KTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelpers(context, attrs);
    }

    public KTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers(context, attrs);
    }

    private void initHelpers(Context context, AttributeSet attrs) {
        alphaHelper = new AlphaPressHelper(context, this);
        alphaHelper.init(context, attrs);

        autoSizeHelper = new AutoSizeHelper(context, this);
        autoSizeHelper.init(context, attrs);
    }

    /**
     * Returns false and draws nothing, as a text view has no children; isAlphaEnabled likewise
     * reports false.
     */
    @Override
    public boolean drawChildWithAlpha(Canvas canvas, View child, long drawingTime) {
        return false;
    }

    @Override
    public boolean isAlphaEnabled() {
        return false;
    }

    @Override
    public void applyTextSize(int unit, float size) {
        // Uses super.setTextSize so a size chosen by the helper isn't reported back to it through
        // the setTextSize override below.
        super.setTextSize(unit, size);
    }

    @SuppressLint("WrongCall")
    @Override
    public void applyMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calls super.onMeasure directly, which Lint flags as WrongCall, so the helper can measure
        // without re-entering the onMeasure override here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        if (alphaHelper != null) {
            alphaHelper.draw(canvas);
        }
        super.draw(canvas);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        //noinspection ConstantConditions
        return KTextView.class.getName();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoSizeHelper != null) {
            autoSizeHelper.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void refreshDrawableState() {
        if (alphaHelper != null) {
            alphaHelper.refreshDrawableState();
        }
        super.refreshDrawableState();
    }

    public void setAutoSize(boolean autoSize) {
        if (autoSizeHelper != null) {
            autoSizeHelper.setAutoSize(autoSize);
        }
    }

    public void setEnablePressAlpha(boolean enabled) {
        if (alphaHelper != null) {
            alphaHelper.setEnablePressAlpha(enabled);
        }
    }

    public void setEnablePressAlphaWhenRipple(boolean enabled) {
        if (alphaHelper != null) {
            alphaHelper.setEnablePressAlphaWhenRipple(enabled);
        }
    }

    public void setMaxLine(int maxLine) {
        if (autoSizeHelper != null) {
            autoSizeHelper.setMaxLine(maxLine);
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (autoSizeHelper != null) {
            // Passes the size in pixels after unit conversion; for example 14sp at density 2 and
            // font scale 1 gives 28.
            autoSizeHelper.setTextSize(super.getTextSize());
        }
    }
}
