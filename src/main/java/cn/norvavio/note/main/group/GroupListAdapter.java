/*
 * Lists note groups below one or two fixed header rows: position 0 is the new-group row, and edit
 * mode adds a second header for the default group. Content rows show a rotating icon, or in
 * selection mode a mark driven by the single selected position. Clicks on content rows reach their
 * listeners with the header rows subtracted, so callers get the group's index. Header clicks go to
 * the new-group listener with the raw position and are dropped in selection mode.
 */
package cn.norvavio.note.main.group;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableListAdapter;
import cn.norvavio.note.model.NoteGroup;

public class GroupListAdapter extends SelectableListAdapter<NoteGroup> {

    /**
     * Receives header-row clicks, with position 0 for the new-group row and 1 for the
     * default-group row in edit mode.
     */
    private LoadMoreListAdapter.OnItemClickListener newGroupClickListener;

    private LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener;
    private LoadMoreListAdapter.OnItemClickListener itemClickListener;

    /**
     * Read directly by getHeaderItemCount, so changing it shifts every content row's adapter
     * position by one.
     */
    private boolean editMode;

    public void setNewGroupClickListener(LoadMoreListAdapter.OnItemClickListener newGroupClickListener) {
        this.newGroupClickListener = newGroupClickListener;
    }

    public void setItemLongClickListener(LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Returns the adapter so setters can be chained.
     */
    public GroupListAdapter setItemClickListener(LoadMoreListAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public GroupListAdapter setEditMode(boolean editMode) {
        this.editMode = editMode;
        return this;
    }

    @Override
    protected int getFooterItemCount() {
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup viewGroup, int i) {
        return new GroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_item, viewGroup, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder h, int i) {
        GroupViewHolder holder = (GroupViewHolder) h;
        NoteGroup group = getItem(i);
        //设置名称
        holder.name.setText(group.getName());
        holder.rightArrow.setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
        // Selection mode shows the mark in place of the group icon.
        if (isSelectionMode()) {
            bindSelectableGroup(holder, i);
        } else {
            bindNormalGroup(holder, i);
        }
        //检测皮肤切换
        holder.name.setTextColor(ITheme.getColor(R.color.group_item_name_color, ITheme.TxtColor.one));
        holder.rightArrow.setImageDrawable(ITheme.getDrawable(R.drawable.public_right_arrow, ITheme.FillingColor.eight));
        holder.dividingLine.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
    }

    private void bindSelectableGroup(GroupViewHolder holder, int i) {
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.INVISIBLE);

        // The index compared is the same content index passed to getItem, so only the row at the
        // selected position gets the selected drawable.
        int drawable = getSelectedPosition() == i ? R.drawable.group_selected : R.drawable.group_unselected;
        holder.checkBox.setImageDrawable(ITheme.getDrawable(drawable, ITheme.FillingColor.four));
    }

    private void bindNormalGroup(GroupViewHolder holder, int i) {
        holder.checkBox.setVisibility(View.INVISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        // Counting from the end ties each group's icon to its distance from the last row. With 5
        // groups, rows 0, 1 and 2 get types 3, 2 and 1, and adding a group at the top leaves the
        // icons below unchanged. Since i is below the count, the remainder is always 0 to 2 and
        // the default branch is not reached.
        int type = (getContentItemCount() - i) % 3;
        switch (type) {
            case 0:
                holder.icon.setImageResource(R.drawable.group_type_1);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.group_type_2);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.group_type_3);
                break;
            default:
                break;
        }
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup viewGroup, int i) {
        // Header rows reuse the group item layout, so they share the content rows' shape.
        return new NewGroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_item, viewGroup, false));
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        NewGroupViewHolder h = (NewGroupViewHolder) holder;
        // Headers fade to 30% opacity in selection mode, the same mode in which their clicks are
        // ignored.
        h.rootView.setAlpha(isSelectionMode() ? 0.3f : 1);
        // Any header other than position 0 is the default-group row, which exists only in edit
        // mode.
        h.name.setText(position == 0 ? R.string.group_new : R.string.group_default_name);
        //新建分组及选择模式下不显示右箭头
        h.rightArrow.setVisibility(position == 0 || isSelectionMode() ? View.GONE : View.VISIBLE);
        if (position == 0) {
            h.icon.setImageDrawable(ITheme.getDrawable(R.drawable.group_new, ITheme.TxtColor.one));
        } else {
            h.icon.setImageResource(R.drawable.group_unknown);
        }
        //检测皮肤切换
        h.name.setTextColor(ITheme.getColor(R.color.group_item_name_color, ITheme.TxtColor.one));
        h.rightArrow.setImageDrawable(ITheme.getDrawable(R.drawable.public_right_arrow, ITheme.FillingColor.eight));
        h.dividingLine.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
    }

    @Override
    protected int getHeaderItemCount() {
        // Edit mode adds the default-group header, so content starts at adapter position 2 instead
        // of 1.
        return editMode ? 2 : 1;
    }

    private class GroupViewHolder extends LoadMoreListAdapter.ClickViewHolder {
        ImageView icon;
        TextView name;
        ImageView checkBox;
        ImageView rightArrow;
        View dividingLine;

        public GroupViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            checkBox = (ImageView) itemView.findViewById(R.id.checkbox);
            rightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);
            dividingLine = itemView.findViewById(R.id.group_item_dividing_line);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        protected void onItemClick(View view, int position) {
            if (itemClickListener != null) {
                // Subtracting the header count turns the adapter position into the group's index;
                // in edit mode, adapter position 3 becomes group 1.
                itemClickListener.onItemClick(view, position - getHeaderItemCount());
            }
        }

        @Override
        protected void onItemLongClick(View view, int position) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(view, position - getHeaderItemCount());
            }
        }
    }

    private class NewGroupViewHolder extends LoadMoreListAdapter.ClickViewHolder {
        View rootView;
        ImageView icon;
        TextView name;
        ImageView rightArrow;
        View dividingLine;

        public NewGroupViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            rightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);
            dividingLine = itemView.findViewById(R.id.group_item_dividing_line);
            // Only clicks are wired, so header rows take no long clicks.
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View view, int position) {
            if (isSelectionMode()) {
                return;
            }
            if (newGroupClickListener != null) {
                // The raw adapter position is passed on, which for a header row is also its header
                // index.
                newGroupClickListener.onItemClick(view, position);
            }
        }
    }
}
