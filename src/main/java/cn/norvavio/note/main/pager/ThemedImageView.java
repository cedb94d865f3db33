/*
 * An ImageView that shows one of two drawable resources by its selected state, loading each
 * through ITheme in color six.
 */
package cn.norvavio.note.main.pager;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.norvavio.note.base.ITheme;

public class ThemedImageView extends ImageView {
    private int normalRes;
    private int selectedRes;

    public ThemedImageView(Context context) {
        super(context);
    }

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedImageView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ThemedImageView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shows the normal icon at once through setImageResource, not through ITheme; the themed
     * version appears on the next drawable state change.
     */
    public void setIcons(int res0, int res1) {
        normalRes = res0;
        selectedRes = res1;
        setImageResource(normalRes);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable d = getDrawable();
        if (null == d) {
            return;
        }

        if (!d.isStateful()) {
            int res = normalRes;
            // The selected icon is used only when it is set to a positive id and the view is
            // selected; otherwise the normal icon is reloaded.
            if (selectedRes > 0 && isSelected()) {
                res = selectedRes;
            }
            setImageDrawable(ITheme.getDrawable(res, ITheme.FillingColor.six));
        }
    }
}
