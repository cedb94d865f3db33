/*
 * Builds a themed title bar. A full-width ImageView is inserted as child 0, behind the content
 * inflated from XML, and is sized to the status bar height plus the title-bar dimension. After
 * inflation, the first XML child is pushed down by the status bar height so it sits below the
 * status bar. The image shows the theme's title-bar drawable, or is hidden when no theme is
 * active.
 */
package cn.norvavio.note.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.DimenRes;

public class SearchTitleBar extends RelativeLayout {
    private ImageView titleBarImage;
    /**
     * Cached once in initViews so that onFinishInflate can reuse it as the content's top margin.
     */
    private int statusBarHeight;

    public SearchTitleBar(Context context) {
        this(context, null);
    }

    public SearchTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    private void updateTitleBarImage() {

        if (ITheme.hasNoTheme()) {
            titleBarImage.setVisibility(GONE);
        } else {
            titleBarImage.setVisibility(VISIBLE);
            titleBarImage.setImageDrawable(ITheme.getThemeDrawable(ITheme.ThemeDrawable.titlebar));
        }
    }

    private void initViews(AttributeSet attrs) {
        statusBarHeight = DisplayUtil.getStatusBarHeight(getContext());
        titleBarImage = new ImageView(getContext());
        titleBarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels. For example, a 24 px status bar plus a 48 px dimension
        // gives a 72 px tall backdrop.
        lp.height = (int) (statusBarHeight + getResources().getDimension(DimenRes.public_common_title_bar_max_height));

        titleBarImage.setLayoutParams(lp);
        // Index 0 keeps the backdrop beneath every child inflated from XML, because those are
        // drawn after it.
        addView(titleBarImage, 0);
        updateTitleBarImage();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The backdrop occupies index 0, so index 1 is the first XML child. Only that child gets
        // the margin, and with no XML children nothing is offset.
        if (getChildCount() > 1) {
            View titleContent = getChildAt(1);
            RelativeLayout.LayoutParams lp = (LayoutParams) titleContent.getLayoutParams();
            lp.topMargin = statusBarHeight;
            titleContent.setLayoutParams(lp);
        }
    }
}
