/*
 * Tracks a selection mode and one selected position on top of the load-more list, with -1 meaning
 * nothing is selected. The listener hears onSelectionModeChanged only when the mode actually
 * flips, and hears onSelected only from selectPosition. Every change rebinds all rows through
 * notifyDataSetChanged.
 */
package cn.norvavio.note.base.recyclerview;

public abstract class SelectableListAdapter<T> extends LoadMoreListAdapter<T> {
    private boolean selectionMode = false;
    private int selectedPosition = -1;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        public void onSelectionModeChanged();

        public void onSelected(int position);
    }

    private SelectionListener selectionListener;

    public void clearSelection() {
        if (selectionMode) {
            selectionMode = false;

            if (selectionListener != null) {
                selectionListener.onSelectionModeChanged();
            }
        }

        // The selection is reset even when the mode was already off.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void startSelection(int selectedPosition) {
        if (!selectionMode) {
            selectionMode = true;

            if (selectionListener != null) {
                selectionListener.onSelectionModeChanged();
            }
        }

        // Sets the position without calling onSelected; only the mode change is reported.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void selectPosition(int position) {
        // Selecting the current position again does nothing, so no callback or rebind happens.
        if (selectedPosition == position) {
            return;
        }

        this.selectedPosition = position;

        if (selectionListener != null) {
            selectionListener.onSelected(position);
        }

        notifyDataSetChanged();
    }
}
