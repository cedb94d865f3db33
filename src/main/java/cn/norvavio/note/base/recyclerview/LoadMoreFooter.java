/*
 * Inflates the list footer layout and switches it between a progress indicator and a no-more text.
 * setState picks which child shows, and show and hide toggle the whole footer. The adapter that
 * owns the footer drives both, and reads the state back to ignore taps while a load runs.
 */
package cn.norvavio.note.base.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;

class LoadMoreFooter {
    public enum FootState {
        STATE_LOADING,
        STATE_NOMORE
    }

    private Context context;
    private TextView noMoreText;
    private View progressBar;
    private View rootView;

    private FootState state;

    public LoadMoreFooter(ViewGroup parent) {
        context = parent.getContext();
        initViews(parent);
    }

    private void initViews(ViewGroup parent) {
        // The false argument uses the parent's layout params without attaching the view, because
        // RecyclerView adds holder views itself.
        rootView = LayoutInflater.from(context).inflate(LayoutRes.public_recycler_list_footer, parent, false);
        progressBar = rootView.findViewById(IdRes.footer_progressbar);
        noMoreText = (TextView) rootView.findViewById(IdRes.footer_no_more);
    }

    public View getView() {
        return rootView;
    }

    public void setFooterClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    public void setState(FootState state) {
        this.state = state;

        // INVISIBLE keeps the hidden child's space, so the footer keeps the same height in both
        // states.
        switch (state) {
            case STATE_LOADING:
                progressBar.setVisibility(View.VISIBLE);
                noMoreText.setVisibility(View.INVISIBLE);
                break;

            case STATE_NOMORE:
                noMoreText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Returns null until setState has been called once.
     */
    public FootState getState() {
        return state;
    }

    public void hide() {
        // GONE takes the footer's space out of layout, unlike the INVISIBLE used for its children.
        rootView.setVisibility(View.GONE);
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }
}
