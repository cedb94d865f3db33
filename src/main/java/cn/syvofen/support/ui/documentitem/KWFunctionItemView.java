/*
 * A row view whose children are not created until setUseLayout inflates a phone or pad layout into
 * it. The getters look up each child by id and cache it once it is found. The setters do nothing
 * when the child is absent or the title is null. Before setUseLayout, a getter finds nothing and
 * returns null, and the lookup is retried on the next call.
 */
package cn.syvofen.support.ui.documentitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvofen.support.ui.IdRes;
import cn.syvofen.support.ui.LayoutRes;

public class KWFunctionItemView extends LinearLayout {

    private ImageView leftImage;
    private TextView leftTitle;
    private ImageView rightImage;
    private TextView rightTitle;
    private View line;
    /**
     * Kept only so setUseLayout can inflate; a null constructor context leaves it null.
     */
    private Context context;

    public KWFunctionItemView(Context context) {
        super(context);
        setContext(context);
    }

    public KWFunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public KWFunctionItemView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    private void setContext(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
    }

    public ImageView getLeftImage() {
        // The cache is filled only once the lookup succeeds, so calls before setUseLayout keep
        // searching. The other getters follow the same pattern.
        if (leftImage == null) {
            leftImage = (ImageView) findViewById(IdRes.functionItemLeftImage);
        }
        return leftImage;
    }

    public TextView getLeftTitle() {
        if (leftTitle == null) {
            leftTitle = (TextView) findViewById(IdRes.functionItemLeftTitle);
        }
        return leftTitle;
    }

    public View getLine() {
        if (line == null) {
            line = findViewById(IdRes.functionItemLine);
        }
        return line;
    }

    /**
     * setUseLayout goes through these two getters, so a subclass that overrides them changes which
     * layout gets inflated.
     */
    public int getPadLayout() {
        return LayoutRes.functionItemPad;
    }

    public int getPhoneLayout() {
        return LayoutRes.functionItemPhone;
    }

    public ImageView getRightImage() {
        if (rightImage == null) {
            rightImage = (ImageView) findViewById(IdRes.functionItemRightImage);
        }
        return rightImage;
    }

    public TextView getRightTitle() {
        if (rightTitle == null) {
            rightTitle = (TextView) findViewById(IdRes.functionItemRightTitle);
        }
        return rightTitle;
    }

    public void setLeftImageVisible(boolean show) {
        if (this.getLeftImage() == null) {
            return;
        }
        this.getLeftImage().setVisibility(show ? VISIBLE : GONE);
    }

    public void setLeftTitle(String title) {
        // A null title is ignored and the old text stays; an empty string clears it.
        if ((this.getLeftTitle() == null) || (title == null))
            return;
        this.getLeftTitle().setText(title);
    }

    public void setRightImageVisible(boolean show) {
        if (this.getRightImage() == null) {
            return;
        }
        this.getRightImage().setVisibility(show ? VISIBLE : GONE);
    }

    public void setRightTitle(String title) {
        if ((this.getRightTitle() == null) || (title == null))
            return;
        this.getRightTitle().setText(title);
    }

    public void setRightTitleVisible(boolean show) {
        if (this.getRightTitle() == null) {
            return;
        }
        this.getRightTitle().setVisibility(show ? VISIBLE : GONE);
    }

    public void setUseLayout(boolean isPhone) {
        // Each call appends another copy of the layout to this view. Getters that already cached a
        // child keep the first copy.
        int layoutId = isPhone ? this.getPhoneLayout() : this.getPadLayout();
        LayoutInflater.from(context).inflate(layoutId, this);
    }
}
