/*
 * Builds a composite loading view by inflating a layout that holds a CircleLoaderView and a
 * TextView. The constructor reads the styled attributes into fields, falling back to
 * ResourceHelper or fixed defaults, then initView copies those values onto the two children. The
 * fields are only read during construction. The public setters afterwards change the text view
 * directly and leave the fields as they were.
 */
package cn.syvofen.support.ui.circleloadingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvofen.support.ui.IdRes;
import cn.syvofen.support.ui.LayoutRes;
import cn.syvofen.support.ui.StyleableRes;

import loadingres.ResourceHelper;

public class CircleLoadingVerticalView extends LinearLayout {
    private CircleLoaderView circleLoaderView;

    private TextView textView;

    private String loadingText;
    private int loaderRadius;
    private int loadingTextColor;
    private int loadingTextSize;
    private int strokeWidth;
    private int circleColor;
    private int circleBgColor;
    /**
     * This initializer is overwritten in the constructor by getInt, which also defaults to 9;
     * initView treats 9 as "not set" and forwards any other value to the loader.
     */
    private int loadingStep = 9 ;

    private ResourceHelper resourceHelper;

    public CircleLoadingVerticalView(Context context) {
        this(context, null);
    }

    public CircleLoadingVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created before the attributes are read because the radius, text colour, stroke width and
        // both circle colours fall back to values it supplies.
        this.resourceHelper = new ResourceHelper(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.CircleLoadingVerticalView);
        this.loadingText = typedArray.getString(StyleableRes.CircleLoadingVerticalView_loadingText);
        // The 15 fallback is converted from dip to pixels, matching the pixel value getDimension
        // returns when the attribute is set.
        this.loadingTextSize = (int) typedArray.getDimension(StyleableRes.CircleLoadingVerticalView_loadingTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.getResources().getDisplayMetrics()));
        // getDimension returns pixels, and the cast truncates, so a radius of 12.7px is stored as
        // 12.
        this.loaderRadius = (int) typedArray.getDimension(StyleableRes.CircleLoadingVerticalView_circleRadius, resourceHelper.getCircleRadius(12f));
        this.loadingTextColor = typedArray.getColor(StyleableRes.CircleLoadingVerticalView_loadingTextColor, resourceHelper.getLoadingTextColor());
        this.strokeWidth = (int) typedArray.getDimension(StyleableRes.CircleLoadingVerticalView_circleStrokeWidth, resourceHelper.getCircleStrokeWidth(4f));
        this.circleColor = typedArray.getColor(StyleableRes.CircleLoadingVerticalView_circleColor, resourceHelper.getCircleColor());
        this.circleBgColor = typedArray.getColor(StyleableRes.CircleLoadingVerticalView_circleBgColor, resourceHelper.getCircleBgColor());
        this.loadingStep = typedArray.getInt(StyleableRes.CircleLoadingVerticalView_loadingStep, 9);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        typedArray.recycle();
        // Runs last because it reads every field set above.
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the children directly, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(LayoutRes.circleLoadingVerticalView, this);

        textView = (TextView) findViewById(IdRes.circleLoadingText);
        circleLoaderView = (CircleLoaderView) findViewById(IdRes.circleLoader);

        circleLoaderView.setCircleRadius(loaderRadius);

        // A missing attribute gives null; it is normalized to "", so the text view is hidden and
        // gets empty text rather than null.
        this.loadingText = TextUtils.isEmpty(loadingText) ? "" : loadingText;
        textView.setVisibility(TextUtils.isEmpty(loadingText) ? View.GONE : View.VISIBLE);
        textView.setText(loadingText);
        // The stored size is already in pixels, so it is applied as raw pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, loadingTextSize);
        textView.setTextColor(loadingTextColor);
        // A value of 0 is not forwarded, so the loader keeps its own stroke width; the two colour
        // checks below follow the same rule, which means an explicit colour of 0 is never passed
        // on.
        if (strokeWidth != 0) {
            circleLoaderView.setCircleStrokeWidth(strokeWidth);
        }
        if (circleBgColor != 0) {
            circleLoaderView.setCircleBgColor(circleBgColor);
        }
        if (circleColor != 0) {
            circleLoaderView.setCircleColor(circleColor);
        }
        // Compared against the same 9 used as the default, so the loader keeps its own step unless
        // the attribute names a different one.
        if (loadingStep != 9 ){
            circleLoaderView.setLoadingStep(loadingStep);
        }
    }

    /**
     * Null or empty text hides the label; the loadingText field is not updated.
     */
    public void setLoadingText(String text) {
        if (null != textView) {
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            textView.setText(text);
        }
    } public void setLoadingTextSize(float size) {
        // TextView.setTextSize(float) reads the value as scaled pixels (sp). The int overload
        // below uses dip, so 15f and 15 can give different sizes when the font scale is not 1.
        if (null != textView) {
            textView.setTextSize(size);
        }
    }

    /**
     * The size is treated as dip, so font-scale settings do not affect it.
     */
    public void setLoadingTextSize(int size) {
        if (null != textView) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }
}
