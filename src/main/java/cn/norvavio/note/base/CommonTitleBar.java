/*
 * Keeps the bar's height in currentHeight, always clamped to the range minHeight to maxHeight, and
 * writes it to the layout params whenever it changes. A drag adds its offset to the height, settle
 * snaps to either end, and every change reports a progress fraction to the callback.
 */
package cn.norvavio.note.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Title bar of the app's screens. Its height runs from public_common_title_bar_max_height
 * (expanded) down to public_common_title_bar_min_height (collapsed) as the list below it is
 * dragged; refresh re-applies the theme's title bar image.
 */
public class CommonTitleBar extends RelativeLayout {

    public interface TitleBarCallback {
        /**
         * progress is 0 when expanded and 1 when collapsed.
         */
        void onOffsetChanged(float progress);

        /**
         * True when the top of the content below is in view, so the bar may open again.
         */
        boolean isHomeShown();
    }

    private final int minHeight;
    private final int maxHeight;
    private int currentHeight;
    private TitleBarCallback callback;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minHeight = getResources().getDimensionPixelSize(DimenRes.public_common_title_bar_min_height);
        // maxHeight is never below minHeight, so the clamp in setBarHeight has a valid range even
        // if the two dimensions are swapped.
        maxHeight = Math.max(minHeight, getResources().getDimensionPixelSize(DimenRes.public_common_title_bar_max_height));
        currentHeight = maxHeight;
        refresh();
    }

    public void setCallback(TitleBarCallback callback) {
        this.callback = callback;
        // Reports the current progress at once so a new callback starts in step with the bar.
        notifyOffset();
    }

    public boolean isExpanded() {
        return currentHeight >= maxHeight;
    }

    public boolean isCollapsed() {
        return currentHeight <= minHeight;
    }

    /**
     * A positive offset (finger moving down) opens the bar, a negative one closes it.
     */
    public void onDrag(float offset) {
        // The float offset is truncated toward zero, so a drag of less than one pixel changes
        // nothing.
        setBarHeight(currentHeight + (int) offset);
    }

    /**
     * After a drag the bar goes fully open or closed, whichever is nearer; it opens only while the
     * top of the content is shown.
     */
    public void settle() {
        // For example, with min 100, max 300 and current 200 the test is 100 >= 100, so the bar
        // opens; the integer halving rounds down, which tips odd ranges toward open.
        boolean open = currentHeight - minHeight >= (maxHeight - minHeight) / 2;
        if (open && callback != null && !callback.isHomeShown()) {
            open = false;
        }
        setBarHeight(open ? maxHeight : minHeight);
    }

    public void refresh() {
        Drawable image = ITheme.getThemeDrawable(ITheme.ThemeDrawable.titlebar);
        if (image != null) {
            setBackgroundDrawable(image);
        }
    }

    private void setBarHeight(int height) {
        height = Math.max(minHeight, Math.min(maxHeight, height));
        // Skipping an unchanged height avoids needless layout passes and repeated callbacks.
        if (height == currentHeight) {
            return;
        }
        currentHeight = height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Before the view has a parent there are no layout params; the height is then recorded but
        // not applied.
        if (lp != null) {
            lp.height = height;
            setLayoutParams(lp);
        }
        notifyOffset();
    }

    private void notifyOffset() {
        if (callback == null) {
            return;
        }
        float range = maxHeight - minHeight;
        // With equal min and max the range is 0 and progress is reported as 1; otherwise, for
        // example, 250 within 100 to 300 gives (300 - 250) / 200 = 0.25.
        callback.onOffsetChanged(range <= 0 ? 1f : (maxHeight - currentHeight) / range);
    }
}
