/*
 * Frame layout whose height is forced to a computed available height: a display height minus its
 * own top and bottom margins. computeAvailableHeight is static, and KCardModeInputView also uses
 * it to size itself from its parent. Tablets, Activity contexts and other contexts take the height
 * from different DisplayUtil sources.
 */
package cn.norvavio.note.edit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvavio.note.base.util.DisplayUtil;

public class KCardView extends FrameLayout {

    public KCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing with the editor view.
     */
    public void setEditorView(NoteEditView editorView) {
    }

    public static final int computeAvailableHeight(View view) {
        int viewBottomMargin = 0;
        int viewTopMargin = 0;
        // Margins are read only from FrameLayout params; any other params count as zero margins.
        if (view.getLayoutParams() != null && view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lparams = (LayoutParams) view
                    .getLayoutParams();
            viewBottomMargin = lparams.bottomMargin;
            viewTopMargin = lparams.topMargin;
        }

        //for pad edit
        if (DisplayUtil.isPad(view.getContext())) {
            // Tablets use the display metrics height minus the margins, with no status bar
            // subtraction.
            return DisplayUtil.getDisplayMetrics(view.getContext()).heightPixels - viewBottomMargin - viewTopMargin;

        }

        int statusHeight = 0;
        if (view.getContext() instanceof Activity)
            statusHeight = (int) DisplayUtil.getStatusBarHeight((Activity) view
                    .getContext());
        //cached by default
        if (view.getContext() instanceof Activity) {
            // cachedHeight is static, so it is shared by all views and overwritten on every call
            // with an Activity context. Other contexts reuse the last stored value.
            cachedHeight = (int) DisplayUtil.getDisplayHeight((Activity) view
                    .getContext());
        }

        // Fallback when no positive cached height exists. For example a screen height of 1920, a
        // 72 status bar and no margins give 1848.
        if (cachedHeight <= 0) {
            return DisplayUtil.getScreenHeight(view.getContext())
                    - statusHeight - viewBottomMargin - viewTopMargin;
        } else {
            return cachedHeight - viewBottomMargin - viewTopMargin;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bottom edge is forced to t plus the measured height instead of the b passed in.
        super.onLayout(changed, l, t, r, t + getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int h = computeAvailableHeight(this);
        setMeasuredDimension(getMeasuredWidth(), h);
    }

    /**
     * Shared across all instances and updated inside computeAvailableHeight.
     */
    private static int cachedHeight;
}
