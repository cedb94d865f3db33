/*
 * Adds a multi-select mode on top of LoadMoreListAdapter. Selected positions are kept in a sparse
 * map, toggled one at a time, and read back either as positions or as items through getItem.
 * Leaving selection mode clears the map and redraws every row, while a toggle redraws only its own
 * row. An optional SelectionListener hears each mode change and the new count after every toggle.
 */
package cn.norvavio.note.base.recyclerview;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 增加多选模式
 */

public abstract class SelectableAdapter<T> extends LoadMoreListAdapter<T> {

    public interface SelectionListener {
        void onSelectionCountChanged(int count);
        void onSelectionModeChanged(boolean selectionMode);
    }

    private boolean selectionMode = false;
    /**
     * Only true entries are ever stored, because toggling off deletes the key. That keeps size()
     * equal to the selected count. SparseBooleanArray keeps its keys sorted, so the getters return
     * them in ascending order.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    private SelectionListener listener;

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<T> getSelectedItems() {
        final int oldData = selectedPositions.size();
        List<T> selectedData = new ArrayList<>(oldData);
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedData.add(getItem(selectedPositions.keyAt(i)));
        }
        return selectedData;
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> l = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            l.add(selectedPositions.keyAt(i));
        }
        return l;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Setting the current value again returns early, with no listener call and no redraw.
        if (this.selectionMode == selectionMode) return;

        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedPositions.clear();
        }
        if (listener != null) {
            listener.onSelectionModeChanged(selectionMode);
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        // Builds a full position list on every call, so the cost grows with the number of selected
        // rows.
        return getSelectedPositions().contains(position);
    }

    public void toggleSelection(int position) {
        // Works whether or not selection mode is on; nothing here checks selectionMode.
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        if (listener != null) {
            listener.onSelectionCountChanged(getSelectedCount());
        }
        notifyItemChanged(position);
    }
}
