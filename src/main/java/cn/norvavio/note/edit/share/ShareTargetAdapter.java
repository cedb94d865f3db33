/*
 * Recycler adapter that shows one row per share target, with its icon and label, and reports taps
 * to an ItemClickListener.
 */
package cn.norvavio.note.edit.share;

import android.content.pm.ResolveInfo;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;

public class ShareTargetAdapter extends LoadMoreListAdapter<ResolveInfo> {

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.note_edit_share_content_item, parent, false);
        ShareTargetHolder holder = new ShareTargetHolder(view);
        return holder;
    }

    /**
     * No footer rows, so every position is a share target.
     */
    @Override
    protected int getFooterItemCount() {
        return 0;
    }

    /**
     * Icon and label come from ShareUtils, which special-cases the built-in local save entry.
     */
    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ShareTargetHolder targetHolder = (ShareTargetHolder) holder;
        ResolveInfo data = getItem(pos);
        targetHolder.icon.setImageDrawable(ShareUtils.getShareIcon(holder.itemView.getContext(), data));
        targetHolder.nameView.setText(ShareUtils.getShareLabel(holder.itemView.getContext(), data));
    }

    /**
     * Receives the ResolveInfo of the tapped row.
     */
    public interface ItemClickListener {
        void onSelected(ResolveInfo info);
    }

    private ItemClickListener itemClickListener;

    /**
     * Returns the adapter so calls can be chained; the field is read at tap time, so setting it
     * after binding still takes effect.
     */
    public ShareTargetAdapter setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    /**
     * Holds the icon and label views of one row.
     */
    private class ShareTargetHolder extends ClickViewHolder {

        ImageView icon;
        TextView nameView;

        public ShareTargetHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(IdRes.icon);
            nameView = (TextView) view.findViewById(IdRes.name);

            // The whole row is clickable, and taps come back through onItemClick with the row
            // position.
            view.setOnClickListener(this);
        }

        /**
         * Taps are ignored when no listener is set.
         */
        @Override
        protected void onItemClick(View view, int pos) {
            ResolveInfo data = getItem(pos);
            if (itemClickListener != null) {
                itemClickListener.onSelected(data);
            }
        }
    }
}
