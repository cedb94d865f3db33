/*
 * Holds a typed item list inside a sectioned adapter with no header and one load-more footer.
 * Binding the footer asks the load-more listener for the next page when more data exists and no
 * load is running. The caller then adds items and calls setHasMore, which clears the loading flag
 * so a later footer bind can load again. Every list change runs under one lock and reports the new
 * item count to the data-changed listener.
 */
package cn.norvavio.note.base.recyclerview;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LoadMoreListAdapter<T> extends SectionedAdapter {

    /**
     * Subclasses override onItemClick and onItemLongClick; onClick is final, so the debounce check
     * always runs before onItemClick.
     */
    public static class ClickViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        // Shared across holders so only one click is handled until the posted reset runs
        static boolean clickable = true;
        /**
         * Posted to the clicked view's message queue, so clicks already queued behind the first
         * one are dropped until it runs.
         */
        private static final Runnable resetClickableTask = new Runnable() {
            @Override
            public void run() {
                clickable = true;
            }
        };

        public ClickViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is no longer in the adapter or its position waits on a
            // pending update, so the click is ignored.
            if (position != RecyclerView.NO_POSITION && clickable) {
                clickable = false;
                v.post(resetClickableTask);
                onItemClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemLongClick(v, position);
                return true;
            } else {
                return false;
            }

        }

        protected void onItemClick(View v, int position) {
        }


        protected void onItemLongClick(View v, int position) {
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnDataChangedListener {
        void onDataChanged(int itemCount);
    }

    private ArrayList<T> items = new ArrayList<T>();
    /**
     * Guards items for the mutators below. Java monitors are reentrant, so insert can call
     * insertAndNotify while already holding this lock.
     */
    private final Object lock = new Object();

    private OnLoadMoreListener loadMoreListener;
    private OnDataChangedListener dataChangedListener;
    private boolean hasMore = false;
    private boolean loading = false;
    private LoadMoreFooter loadMoreFooter;

    private void notifyChanged() {
        notifyDataSetChanged();
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged(getContentItemCount());
        }
    }

    /**
     * Synchronizes on the adapter, not on lock. It marks a load as running even with no listener
     * attached, which blocks further loads until setHasMore(true).
     */
    private synchronized void loadMore() {
        if (loadMoreFooter == null) {
            return;
        }

        if (!hasMore || loading) {
            return;
        }

        loading = true;
        if (loadMoreListener != null) {
            loadMoreFooter.setState(LoadMoreFooter.FootState.STATE_LOADING);
            loadMoreListener.onLoadMore();
        }
    }

    public void setDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;

        if (loadMoreFooter == null) {
            return;
        }

        // With no more data the footer is hidden and its click handler removed, so taps do
        // nothing.
        if (!hasMore) {
            loadMoreFooter.hide();
            loadMoreFooter.setFooterClickListener(null);
        } else {
            // A new page arrived, so loading is cleared and a tap on the footer can start or retry
            // a load.
            loading = false;
            loadMoreFooter.show();
            loadMoreFooter.setState(LoadMoreFooter.FootState.STATE_NOMORE);
            loadMoreFooter.setFooterClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while a load started from the footer still shows its progress
                    // indicator.
                    if (loadMoreFooter.getState() == LoadMoreFooter.FootState.STATE_LOADING) {
                        return;
                    }

                    loadMore();
                }
            });
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int indexOf2(T item) {
        return items.indexOf(item);
    }

    @Override
    public int getContentItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected int getHeaderItemCount() {
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Runs for each new footer holder. Applying hasMore again sets the new footer's visibility and
     * click handler from the flag stored before the footer existed.
     */
    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        loadMoreFooter = new LoadMoreFooter(parent);
        setHasMore(hasMore);

        return new LoadMoreListAdapter.ClickViewHolder(loadMoreFooter.getView());
    }

    @Override
    protected int getFooterItemCount() {
        return 1;
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each time the footer row is bound, as it scrolls into view, a load is requested if
        // loadMore's checks allow it.
        loadMore();
    }

    public void insert(int position, T item) {
        synchronized (lock) {
            insertAndNotify(position, item, true);
        }
    }

    /**
     * With notify false the list changes without any adapter notification, but the data-changed
     * listener still gets the new count.
     */
    public void insertAndNotify(int position, T item, boolean notify) {
        synchronized (lock) {
            items.add(position, item);
            if (notify) {
                insertContentItem(position);
            }

            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged(getContentItemCount());
            }
        }
    }

    public void addAll(List<T> newItems) {
        synchronized (lock) {
            items.addAll(newItems);
            notifyChanged();
        }
    }

    public void replaceAll(List<T> newItems) {
        synchronized (lock) {
            items.clear();
            items.addAll(newItems);
            notifyChanged();
        }
    }

    public T validateViewType(int position) {
        synchronized (lock) {
            return removeAt(position, true);
        }
    }

    public void clearAll() {
        synchronized (lock) {
            items.clear();
            notifyChanged();
        }
    }

    /**
     * Copies the current items into the caller's list under the lock, so the copy does not
     * interleave with the locked mutators.
     */
    public void copyItemsTo(List<T> copyTo) {
        synchronized (lock) {
            copyTo.addAll(items);
        }
    }

    public T removeAt(int position, boolean notify) {
        synchronized (lock) {
            if (notify) {
                removeContentItem(position);
            }
            T item = items.remove(position);
            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged(getContentItemCount());
            }

            return item;
        }
    }

    public void moveItem(int fromPosition, int toPosition, boolean notify) {
        synchronized (lock) {
            // toPosition indexes the list after the removal. For example, in [A,B,C,D] moving 0 to
            // 2 removes A to leave [B,C,D], then inserts A at index 2 to give [B,C,A,D].
            T item = items.remove(fromPosition);
            items.add(toPosition, item);
            if (notify) {
                moveContentItem(fromPosition, toPosition);
                notifyContentItemChanged(fromPosition);
                notifyContentItemChanged(toPosition);
            }

            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged(getContentItemCount());
            }
        }
    }

    /**
     * fromPositions and toPositions pair up by index and must be the same size. With notify true
     * they must not be empty, and both caller lists are sorted in place.
     */
    public void moveItems(final List<Integer> fromPositions, List<Integer> toPositions, boolean notify) {
        synchronized (lock) {

            androidx.collection.ArrayMap<Integer, T> toMoveTable = new androidx.collection.ArrayMap<>();
            for (int i = 0; i < fromPositions.size(); ++i) {
                Integer toPos = toPositions.get(i);
                Integer fromPos = fromPositions.get(i);
                toMoveTable.put(toPos, items.get(fromPos));
            }

            // removeAll drops every element equal to a moved item, not only the one at its from
            // position.
            items.removeAll(toMoveTable.values());

            // Inserting in ascending target order keeps each index valid. For example, [A,B,C,D,E]
            // with from {0,3} and to {1,2} loses A and D to become [B,C,E], then A goes in at 1
            // and D at 2, giving [B,A,D,C,E].
            Collections.sort(toPositions);
            for (Integer toPos : toPositions) {
                T item = toMoveTable.get(toPos);
                items.add(toPos, item);
            }


            if (notify) {
                for (int i = 0; i < fromPositions.size(); ++i) {
                    Integer fromPos = fromPositions.get(i);
                    int idx = i;
                    Integer toPos = toMoveTable.keyAt(idx);
                    moveContentItem(fromPos, toPos);
                }

                Collections.sort(fromPositions);

                // Both lists are sorted here, so element 0 and the last element bound the affected
                // span; e.g. from {1,7} to {3,4} gives range 1..7, count 7. Every row in it is
                // bound again; no item was removed.
                int minPos = Math.min(fromPositions.get(0), toPositions.get(0));
                int maxPos = Math.max(fromPositions.get(fromPositions.size() - 1), toPositions.get(toPositions.size() - 1));

                notifyItemRangeChanged(minPos + getHeaderItemCount(), (Math.abs(maxPos - minPos) + 1));
            }

            if (dataChangedListener != null) {
                dataChangedListener.onDataChanged(getContentItemCount());
            }
        }
    }
}
