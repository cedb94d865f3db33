/*
 * Adds an infinite-scroll hook to RecyclerView. Every constructor installs one scroll listener.
 * That listener asks the registered LoadMoreCallback to load more when the list comes to rest with
 * its last adapter item visible after a downward move. The same listener forwards every
 * scroll-state change to the callback's onScrolled before the end-of-list check runs. The callback
 * is read at event time, so it can be set or replaced after construction.
 */
package cn.norvavio.note.search.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvavio.note.base.LogUtil2;

public class LoadMoreRecyclerView extends RecyclerView {

    /**
     * Read on each scroll event rather than captured, so setCallback may be called at any time. A
     * null value turns off both notifications.
     */
    private LoadMoreCallback callback;

    public LoadMoreRecyclerView(@NonNull Context context) {
        super(context);
        initScrollListener();
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollListener();
    }

    private void initScrollListener() {
        addOnScrollListener(new OnScrollListener() {

            // Holds the direction of the most recent onScrolled delta. If the list settles after
            // an upward or zero-delta move, no load is triggered.
            private boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // Fires on every state change (dragging, settling and idle), not only at the end
                // of the list.
                if (callback != null) {
                    callback.onScrolled();
                }

                // Requires a LinearLayoutManager and a non-null adapter to be attached. Any other
                // layout manager fails this cast.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemCount = recyclerView.getAdapter().getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int visibleItemCount = recyclerView.getChildCount();

                // With 20 items, loading fires only when the scroll settles and position 19 is the
                // last visible one. The visibleItemCount > 0 check guards an empty list: there
                // findLastVisibleItemPosition returns -1 and itemCount - 1 is also -1, so the
                // position test alone would match.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItemPosition == (itemCount - 1))
                        && visibleItemCount > 0) {
                    if (callback != null && scrolledDown) {
                        LogUtil2.debug("note_search", "LoadMoreRecycleView onLoadMore");
                        callback.onLoadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Overwritten on every scroll frame, so only the last delta before the list
                // settles counts.
                scrolledDown = dy > 0;
            }
        });
    }

    public void setCallback(LoadMoreCallback newCallback) {
        this.callback = newCallback;
    }

    public interface LoadMoreCallback {
        void onLoadMore();

        void onScrolled();
    }
}
