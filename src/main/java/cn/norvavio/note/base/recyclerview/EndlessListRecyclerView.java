/*
 * Watches downward scrolls and calls a listener once the last visible row gets close to the end of
 * the adapter's items. One flag blocks further calls after the first, and only resetLoadingState
 * clears it. The owner must therefore call resetLoadingState after each load finishes, or the list
 * never asks for more.
 */
package cn.norvavio.note.base.recyclerview;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class EndlessListRecyclerView extends SmoothScrollRecyclerView {
    private boolean loadingMore = false;
    private OnReachEndListener loadMoreListener;

    public EndlessListRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public EndlessListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public EndlessListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    /**
     * Runs after the parent constructors have installed a LinearLayoutManager. These checks back
     * that assumption, because the listener needs findLastVisibleItemPosition.
     */
    private void initScrollListener() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            throw new IllegalStateException("layoutManager is null");
        }

        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalStateException("layoutManager must instanceof LinearLayoutManager");
        }

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls and zero-distance callbacks never trigger a load.
                if (dy <= 0) {
                    return;
                }

                if (loadingMore) {
                    return;
                }

                // Request more items once the end is within two items
                if (linearLayoutManager.findLastVisibleItemPosition() + 2 >= linearLayoutManager.getItemCount()) {
                    // With 20 items, a last visible position of 18 gives 20 >= 20 and fires, while
                    // 17 gives 19 and waits. The flag is set even with no listener attached, so
                    // nothing fires again until resetLoadingState runs.
                    loadingMore = true;
                    if (loadMoreListener != null) {
                        loadMoreListener.onReachEnd();
                    }
                }
            }
        });
    }

    public void resetLoadingState() {
        loadingMore = false;
    }

    public void setLoadMoreListener(OnReachEndListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnReachEndListener {
        void onReachEnd();
    }
}
