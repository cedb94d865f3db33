/*
 * Backs a group chooser list with three kinds of rows, all inflated from the same item layout.
 * There is one header row for creating a group, one row per group with a check mark when its id
 * equals selectedId, and footerCount rows for removing a note from its group. The header and
 * footer holders set their icon and text once, while group rows are filled on each bind. Every
 * click goes to the OnItemClickListener, and group rows report an index into the groups rather
 * than an adapter position.
 */
package cn.norvavio.note.main.group;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.model.NoteGroup;

public class SaveToGroupAdapter extends LoadMoreListAdapter<NoteGroup> {
    private OnItemClickListener listener;
    /**
     * Compared to each group id with TextUtils.equals; while null, only a group whose id is also
     * null is marked.
     */
    private String selectedId;
    /**
     * Zero until setFooterCount is called, so no removal row shows by default.
     */
    private int footerCount;

    public SaveToGroupAdapter setListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Affects only rows bound after the call, since nothing here asks the list to redraw.
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.save_to_group_item, parent, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        NoteGroup group = getItem(position);
        h.name.setText(group.getName());
        h.select.setVisibility(TextUtils.equals(group.getId(), selectedId) ? View.VISIBLE : View.GONE);

        // The icon cycles through three styles counted back from getContentItemCount(); with a
        // count of 7, positions 7, 6 and 5 give types 0, 1 and 2. If position ever exceeds the
        // count, the remainder is negative, matches no case, and the holder keeps the icon from
        // its last binding.
        int type = (getContentItemCount() - position) % 3;
        switch (type) {
            case 0:
                h.icon.setImageResource(R.drawable.group_type_1);
                break;
            case 1:
                h.icon.setImageResource(R.drawable.group_type_2);
                break;
            case 2:
                h.icon.setImageResource(R.drawable.group_type_3);
                break;
            default:
                break;
        }
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        return new RemoveHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.save_to_group_item, parent, false));
    }

    @Override
    protected int getFooterItemCount() {
        return footerCount;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return new NewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.save_to_group_item, parent, false));
    }

    /**
     * Forces the header height to a fixed dimension over the inflated one. When the view has no
     * layout params yet, the height is left as inflated.
     */
    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        NewHolder h = (NewHolder) holder;
        ViewGroup.LayoutParams lp = h.root.getLayoutParams();
        if (lp != null) {
            lp.height = h.root.getResources().getDimensionPixelOffset(R.dimen.save_to_group_dialog_header_height);
            h.root.setLayoutParams(lp);
        }
    }

    @Override
    protected int getHeaderItemCount() {
        // Always exactly one header, the new-group row; ItemHolder subtracts this count from click
        // positions.
        return 1;
    }

    /**
     * Like setSelectedId, this issues no change notification, so it should be set before the list
     * is shown.
     */
    public void setFooterCount(int footerCount) {
        this.footerCount = footerCount;
    }

    /**
     * Removal row whose icon and label never change, so they are set once here; a click reports
     * only the view.
     */
    private class RemoveHolder extends ClickViewHolder {
        ImageView icon;
        TextView name;

        public RemoveHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.group_exit);
            name = (TextView) itemView.findViewById(R.id.name);
            name.setText(R.string.remove_from_group);
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View v, int position) {
            if (listener != null) {
                listener.onRemoveClick(v);
            }
        }
    }

    /**
     * New-group row, filled once like RemoveHolder; the height fix is applied separately in
     * bindHeaderViewHolder.
     */
    private class NewHolder extends ClickViewHolder {
        View root;
        ImageView icon;
        TextView name;

        public NewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = (ImageView) itemView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.group_new);
            name = (TextView) itemView.findViewById(R.id.name);
            name.setText(R.string.group_new);
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View v, int position) {
            if (listener != null) {
                listener.onNewClick(v);
            }
        }
    }

    /**
     * Group row; icon, name and check mark are set in bindContentViewHolder for each group it
     * shows.
     */
    private class ItemHolder extends ClickViewHolder {
        ImageView icon;
        TextView name;
        ImageView select;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            select = (ImageView) itemView.findViewById(R.id.select);
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(View v, int position) {
            if (listener != null) {
                // The adapter position counts the header, so with one header a click at position 3
                // reports group index 2.
                listener.onItemClick(v, position - getHeaderItemCount());
            }
        }
    }

    public interface OnItemClickListener {
        void onRemoveClick(View view);

        void onNewClick(View view);

        void onItemClick(View view, int position);
    }
}
