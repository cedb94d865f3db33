/*
 * Splits one RecyclerView list into three runs in a fixed order: headers, then content, then
 * footers. It maps each adapter position to a local index inside its run, so subclasses only see
 * local positions and local view types from 0 to 999. getItemViewType adds a band offset to each
 * local type, and onCreateViewHolder subtracts it again before calling the matching create hook.
 * The notify helpers take content-local or footer-local positions, check them against the counts
 * reported at call time, and shift them to adapter positions before calling RecyclerView's notify
 * methods.
 */
package cn.norvavio.note.base.recyclerview;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

// View types are offset per section: headers 0-999, footers 1000-1999, content 2000-2999.
abstract class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rejects subclass types outside 0 to 999, so adding an offset can never move a type into
     * another band. For example, a content type of 1000 would become 3000, which
     * onCreateViewHolder could not map back.
     */
    private int validateViewType(int viewType) {
        if (viewType < 0 || viewType >= 1000)
            throw new IllegalStateException("viewType must be between 0 and 1000");

        return viewType;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        itemCount += getHeaderItemCount();
        itemCount += getContentItemCount();
        itemCount += getFooterItemCount();
        return itemCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // With 2 headers, 5 content items and 1 footer, positions 0 and 1 are headers, position 4
        // is content index 2, and position 7 is footer index 0.
        if (getHeaderItemCount() > 0 && position < getHeaderItemCount()) {
            int headerViewType = getHeaderItemViewType(position);
            return validateViewType(headerViewType) + 0;
        }
        // Positions that reach this check are at least the header count, so subtracting it gives a
        // content index of 0 or more.
        if (getContentItemCount() > 0 && position - getHeaderItemCount() < getContentItemCount()) {
            int contentViewType = getContentItemViewType(position - getHeaderItemCount());
            return validateViewType(contentViewType) + 2000;
        }
        // No upper bound is checked here, so the footer index is valid only while RecyclerView
        // asks for positions below getItemCount.
        int footerViewType = getFooterItemViewType(position - getHeaderItemCount() - getContentItemCount());
        return validateViewType(footerViewType) + 1000;
    }

    protected int getHeaderItemViewType(int position) {
        return 0;
    }

    protected int getFooterItemViewType(int position) {
        return 0;
    }

    protected int getContentItemViewType(int position) {
        return 0;
    }

    protected abstract int getHeaderItemCount();
    protected abstract int getContentItemCount();
    protected abstract int getFooterItemCount();

    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType);
    protected abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType);
    protected abstract RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes the band and passes the local type on to the hook. Negative types, and types of
        // 3000 or more, throw.
        if (viewType >= 0 && viewType < 1000) {
            return createHeaderViewHolder(parent, viewType);
        } else if (viewType >= 1000 && viewType < 2000) {
            return createFooterViewHolder(parent, viewType - 1000);
        } else if (viewType >= 2000 && viewType < 3000) {
            return createContentViewHolder(parent, viewType - 2000);
        } else {
            throw new IllegalStateException();
        }
    }

    protected abstract void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract void bindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same split as getItemViewType, so each holder is bound by the hook of the run
        // that created it.
        if (getHeaderItemCount() > 0 && position < getHeaderItemCount()) {
            bindHeaderViewHolder(holder, position);
        } else if (getContentItemCount() > 0 && position - getHeaderItemCount() < getContentItemCount()) {
            bindContentViewHolder(holder, position - getHeaderItemCount());
        } else {
            bindFooterViewHolder(holder, position - getHeaderItemCount() - getContentItemCount());
        }
    }

    public void notifyContentItemChanged(int position) {
        if (position < 0 || position >= getContentItemCount()) {
            throw new IndexOutOfBoundsException("The given position " + position +
                    " is not within the position bounds for content items [0 - " + (getContentItemCount() - 1) + "].");
        }
        // With 2 headers, content position 3 is reported as adapter position 5.
        notifyItemChanged(position + getHeaderItemCount());
    }

    /**
     * The index is checked against the content count the subclass reports right now, before the
     * removal is announced.
     */
    public final void removeContentItem(int position) {
        final int numHeaderItems = getHeaderItemCount();
        final int numContentItems = getContentItemCount();

        if (position < 0 || position >= numContentItems) {
            throw new IndexOutOfBoundsException("The given position " + position +
                    " is not within the position bounds for content items [0 - " + (numContentItems - 1) + "].");
        }

        notifyItemRemoved(position + numHeaderItems);
    }

    public final void insertContentItem(int position) {
        // The position must already be inside the current content count, so the subclass data must
        // include the new item before this call. For example, appending to 3 items needs a count
        // of 4 and position 3.
        if (position < 0 || position >= getContentItemCount()) {
            throw new IndexOutOfBoundsException("The given position " + position +
                    " is not within the position bounds for content items [0 - " + (getContentItemCount() - 1) + "].");
        }

        notifyItemInserted(position + getHeaderItemCount());
    }

    public void notifyFooterItemChanged(int position) {
        if (position < 0 || position >= getFooterItemCount()) {
            throw new IndexOutOfBoundsException("The given position " + position +
                    " is not within the position bounds for footer items [0 - " + (getFooterItemCount() - 1) + "].");
        }
        // Footers follow both headers and content: with 2 headers and 5 content items, footer 0 is
        // adapter position 7.
        notifyItemChanged(position + getHeaderItemCount() + getContentItemCount());
    }

    public final void moveContentItem(int fromPosition, int toPosition) {
        // Both endpoints must be existing content indices; only the header count is added, because
        // content starts right after the headers.
        if (fromPosition < 0 || toPosition < 0 ||
                fromPosition >= getContentItemCount() || toPosition >= getContentItemCount()) {
            throw new IndexOutOfBoundsException("The given fromPosition " + fromPosition +
                    " or toPosition " + toPosition + " is not within the position bounds for content items [0 - " + (getContentItemCount() - 1) + "].");
        }

        final int numHeaderItems = getHeaderItemCount();

        notifyItemMoved(fromPosition + numHeaderItems, toPosition + numHeaderItems);
    }

    public final void removeContentRange(int positionStart, int itemCount) {
        // An empty range is allowed. With 5 content items, start 3 and count 2 pass (items 3 and
        // 4), while start 4 and count 2 throw.
        if (positionStart < 0 || itemCount < 0 || positionStart + itemCount > getContentItemCount()) {
            throw new IndexOutOfBoundsException("The given range [" + positionStart + " - " +
                    (positionStart + itemCount - 1) + "] is not within the position bounds for content items [0 - " + (getContentItemCount() - 1) + "].");
        }

        final int numHeaderItems = getHeaderItemCount();

        notifyItemRangeRemoved(positionStart + numHeaderItems, itemCount);
    }
}
