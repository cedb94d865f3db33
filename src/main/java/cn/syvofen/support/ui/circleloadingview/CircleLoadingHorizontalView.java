/*
 * Horizontal loading row: it inflates a layout holding a CircleLoaderView and a TextView into
 * itself, reads its own attributes, and passes them on to those children in bindViews. A value of
 * 0, or a step of 9, counts as not set and leaves the child's own setting. Setters after
 * construction go straight to the text view.
 */
package cn.syvofen.support.ui.circleloadingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvofen.support.ui.ColorRes;
import cn.syvofen.support.ui.IdRes;
import cn.syvofen.support.ui.LayoutRes;
import cn.syvofen.support.ui.StyleableRes;

import resources.LoaderResHelper;

public class CircleLoadingHorizontalView extends LinearLayout {
    /**
     * Must be set before the color getters run, since the constructor calls them for attribute
     * defaults.
     */
    private Context context;
    private CircleLoaderView loaderView;
    private TextView textView;

    private String text;
    private int textSize;
    private int circleRadius;
    private int circleStrokeWidth;
    private int textColor;
    private int circleColor;
    private int circleBgColor;
    private int loadingStep = 9;

    private LoaderResHelper resHelper;

    public CircleLoadingHorizontalView(Context context) {
        this(context, null);
    }

    public CircleLoadingHorizontalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        resHelper = new LoaderResHelper(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.CircleLoadingHorizontalView);
        text = typedArray.getString(StyleableRes.CircleLoadingHorizontalView_text);
        // The 14 default is converted to pixels here, like a size read from XML, and is applied
        // as pixels in bindViews.
        textSize = (int) typedArray.getDimension(StyleableRes.CircleLoadingHorizontalView_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.getResources().getDisplayMetrics()));
        // Defaults of 6.5 for radius and 2 for stroke go through the same LoaderResHelper
        // conversions as the loader's own defaults of 12 and 4, so they come out smaller.
        circleRadius = (int) typedArray.getDimension(StyleableRes.CircleLoadingHorizontalView_circleRadius, resHelper.toRadius(6.5f));
        circleStrokeWidth = (int) typedArray.getDimension(StyleableRes.CircleLoadingHorizontalView_circleStrokeWidth, resHelper.toStrokeWidth(2));
        textColor = typedArray.getColor(StyleableRes.CircleLoadingHorizontalView_textColor, this.getTextColor());
        circleColor = typedArray.getColor(StyleableRes.CircleLoadingHorizontalView_circleColor, this.getCircleColor());
        circleBgColor = typedArray.getColor(StyleableRes.CircleLoadingHorizontalView_circleBgColor, this.getCircleBgColor());
        loadingStep = typedArray.getInt(StyleableRes.CircleLoadingHorizontalView_loadingStep, 9);

        typedArray.recycle();

        bindViews(context);
    }

    private void bindViews(Context context) {
        // Inflating with this as root attaches the layout's views as children of this
        // LinearLayout, so findViewById finds them below.
        LayoutInflater.from(context).inflate(LayoutRes.circle_loading_horizontal_view, this);
        textView = (TextView) findViewById(IdRes.loading_text);
        loaderView = (CircleLoaderView) findViewById(IdRes.circle_loader_view);

        if (this.circleRadius != 0) {
            loaderView.setCircleRadius(circleRadius);
        }
        if (this.circleStrokeWidth != 0) {
            loaderView.setCircleStrokeWidth(circleStrokeWidth);
        }
        // Because 0 means unset, a color attribute of exactly 0, fully transparent, is never
        // forwarded.
        if (this.circleBgColor != 0) {
            loaderView.setCircleBgColor(circleBgColor);
        }
        if (this.circleColor != 0) {
            loaderView.setCircleColor(circleColor);
        }
        // A step of 9 is not forwarded, so the loader keeps its own step in that case.
        if (this.loadingStep != 9) {
            loaderView.setLoadingStep(loadingStep);
        }

        // The text view is hidden when there is no text, and null becomes an empty string.
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        textView.setText(TextUtils.isEmpty(text) ? "" : text);
        if (this.textSize != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (this.textColor != 0) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Each color getter reads the resource on every call; the constructor uses them as attribute
     * defaults.
     */
    public int getCircleBgColor() {
        return context.getResources().getColor(ColorRes.circle_bg_color);
    }

    public int getCircleColor() {
        return context.getResources().getColor(ColorRes.circle_color);
    }

    public int getTextColor() {
        return context.getResources().getColor(ColorRes.loading_text_color);
    }

    public void setLoadingText(String text) {
        if (textView != null) {
            // Shows the text view even when the new text is empty.
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * A float is read as sp by TextView.setTextSize. The int overload below passes unit 1, which
     * is dip.
     */
    public void setLoadingTextSize(float size) {
        if (textView != null) {
            textView.setTextSize(size);
        }
    }

    public void setLoadingTextSize(int deviceSize) {
        if (textView != null) {
            // For example 14 on a screen of density 3 becomes 42 pixels.
            textView.setTextSize(1, deviceSize);
        }
    }
}
