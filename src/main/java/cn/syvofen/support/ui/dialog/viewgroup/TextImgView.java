/*
 * Inflates an image and a text into a clickable, focusable RelativeLayout and shows one of them at
 * a time. The image setters show the image and hide the text. setText does the reverse. An XML src
 * attribute shows the image at construction.
 */
package cn.syvofen.support.ui.dialog.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvofen.support.ui.IdRes;
import cn.syvofen.support.ui.LayoutRes;
import cn.syvofen.support.ui.StyleableRes;

public class TextImgView extends RelativeLayout {
    public ImageView imageView;
    public TextView textView;

    public TextImgView(Context context) {
        this(context, null);
    }

    public TextImgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TextImgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes are not passed to the superclass; they are used only for
        // reading the TextImgView attributes below.
        super(context, attrs);

        // Must run before the findViewById calls, which look up the two children it adds.
        LayoutInflater.from(context).inflate(LayoutRes.textImgView, this, true);

        imageView = (ImageView) findViewById(IdRes.textImgImage);
        textView = (TextView) findViewById(IdRes.textImgText);

        setClickable(true);
        setFocusable(true);

        // 使用 obtainStyledAttributes 获取在 values/attrs 中定义好的属性 get 出来
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.TextImgView,
                defStyleAttr, defStyleRes);

        applyAttributes(typedArray);

        // 记得将 typedArray 回收
        typedArray.recycle();

    }

    private void applyAttributes(TypedArray attrs) {
        Drawable drawable = attrs.getDrawable(StyleableRes.TextImgView_src);
        // Without src, neither view's visibility is changed, so the inflated layout's own
        // visibility settings stand.
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    /**
     * Same switch as setImageDrawable, but takes a resource id.
     */
    public void setImageSrc(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
    }

    /**
     * Neither this nor setTextSize changes which child is visible; the size is in scaled pixels
     * (sp).
     */
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

}
