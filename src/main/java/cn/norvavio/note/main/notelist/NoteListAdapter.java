/*
 * Binds notes into a selectable RecyclerView list where each row shows a title, a summary, an
 * optional thumbnail loaded with Glide, and one of a checkbox, a star or a month/day date made of
 * digit images. createContentViewHolder inflates a row, and NoteItemHolder wires up its clicks and
 * its checkbox. bindContentViewHolder fills the row through bindTitleAndSummary and bindThumbnail
 * and then reapplies the theme colors. Selection state lives in the SelectableAdapter base: the
 * checkbox listener writes it and binding reads it back. Header and footer counts are both zero,
 * so the header offset subtracted before calling the listeners changes nothing.
 */
package cn.norvavio.note.main.notelist;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.edit.util.FileUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

import java.io.File;

public class NoteListAdapter extends SelectableAdapter<Note> {

    /**
     * Holds the views of one row, found once in the constructor so that binding never searches the
     * layout again.
     */
    private class NoteItemHolder extends LoadMoreListAdapter.ClickViewHolder {

        TextView    titleView;
        TextView    summaryView;
        ImageView   thumbnailView;
        AppCompatCheckBox checkBox;

        // 显示日期
        View        dateGroupView;
        ImageView   dayNumber2Image; // 日期的十位
        ImageView   dayNumber1Image; // 日期的个位
        ImageView   monthNumber2Image; // 月份的十位
        ImageView   monthNumber1Image; // 月份的个位
        // 竖线
        ImageView   dateLineImage;
        // 显示 *
        ImageView   starImage;

        View        dividingLineView;

        public NoteItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            summaryView = (TextView) itemView.findViewById(R.id.summary);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.checkbox);

            dayNumber2Image = (ImageView)itemView.findViewById(R.id.day_number_2);
            dayNumber1Image = (ImageView)itemView.findViewById(R.id.day_number_1);
            monthNumber2Image = (ImageView)itemView.findViewById(R.id.month_number_2);
            monthNumber1Image = (ImageView)itemView.findViewById(R.id.month_number_1);
            dateGroupView = itemView.findViewById(R.id.note_list_date_group);

            dateLineImage = (ImageView)itemView.findViewById(R.id.note_list_date_line);

            starImage = (ImageView)itemView.findViewById(R.id.note_list_star);
            dividingLineView = itemView.findViewById(R.id.list_item_dividing_line);

            // The listener fires on user taps and also when binding calls setChecked; comparing
            // against isSelected turns the binding-triggered call into a no-op, so only a real
            // change toggles selection.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition returns -1 when the holder has no current adapter
                    // position, and in that case nothing is toggled.
                    final int position = getAdapterPosition();
                    if (position != -1 && isSelected(position) != isChecked) {
                        toggleSelection(position);
                    }
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        protected void onItemClick(View v, int position) {
            // The listener may be unset. The position is shifted by the header count so the caller
            // gets an index into the notes, and with zero headers it passes through unchanged.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position - getHeaderItemCount());
            }
        }

        @Override
        protected void onItemLongClick(View v, int position) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, position - getHeaderItemCount());
            }
        }
    }

    /**
     * Picks one of three layouts. If both the title and the summary are empty, only the title view
     * shows, holding a placeholder string when there is a thumbnail and blank text otherwise. If
     * only the title is empty, the summary is split so its first line fills the title view.
     * Otherwise each view shows its own text. Every branch sets both visibility and text, so state
     * left over from a recycled row is overwritten.
     */
    private void bindTitleAndSummary(NoteItemHolder holder, final NoteInfo info) {
        String title = info.getTitle();
        String summary = info.getSummary();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(summary)) {
            holder.titleView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(info.getThumbnail())) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(R.string.note_img_default_info);
            }
            holder.summaryView.setVisibility(View.GONE);

        } else {
            holder.summaryView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(title)) {
                // 计算正文单行文字相应的分割位置
                boolean hasThumbnail = !TextUtils.isEmpty(info.getThumbnail());
                // The available width depends on whether a thumbnail takes room in the row.
                int contentWidth = DateImageHelper.getContentWidth(holder.summaryView.getContext(), hasThumbnail);
                int breakIndex = DateImageHelper.measureLineEnd(holder.summaryView.getContext(), summary, contentWidth);
                // measureLineEnd gives the index where the first line ends. For a 40-character
                // summary with breakIndex 18, characters 0–17 go to the title and 18–39 to the
                // summary. If the whole summary fits, it all goes to the title and the summary
                // view is hidden.
                if (breakIndex < summary.length()) {
                    holder.titleView.setText(summary.substring(0, breakIndex));
                    holder.summaryView.setText(summary.substring(breakIndex));
                } else {
                    holder.titleView.setText(summary);
                    holder.summaryView.setVisibility(View.GONE);
                }

            } else {
                holder.titleView.setText(title);
                holder.summaryView.setText(summary);
            }
        }

    }

    /**
     * The thumbnail name is a file name resolved inside the thumbnails directory. Glide crops it
     * to the view, shows a loading drawable meanwhile and an error drawable if the load fails.
     * into() replaces any request still pending on the recycled ImageView.
     */
    private void bindThumbnail(NoteItemHolder holder, final NoteInfo info) {
        String thumbnailName = info.getThumbnail();
        if (TextUtils.isEmpty(thumbnailName)) {
            holder.thumbnailView.setVisibility(View.GONE);
        } else {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            File thumnailFile = new File(FileUtils.getThumbnailsDir(AppBase.getInstance()), thumbnailName);
            DrawableTypeRequest<String> cb = Glide.with(AppBase.getInstance())
                    .load(thumnailFile.getAbsolutePath());
            cb.centerCrop();
            cb.placeholder(R.drawable.note_thumbnail_loading);
            cb.error(R.drawable.note_thumbnail_load_error);
            cb.into(holder.thumbnailView);
        }
    }

    /**
     * The stored listener is read by NoteItemHolder on every click; passing null makes clicks do
     * nothing.
     */
    public void setItemClickListener(LoadMoreListAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    private LoadMoreListAdapter.OnItemClickListener itemClickListener;
    private LoadMoreListAdapter.OnItemLongClickListener     itemLongClickListener;




    // override start
    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false applies the parent's layout params, but
        // leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item, parent, false);
        return new NoteItemHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NoteItemHolder itemHolder = (NoteItemHolder) holder;
        final Note note = getItem(position);
        final NoteInfo info = note.getInfo();

        bindTitleAndSummary(itemHolder, info);
        bindThumbnail(itemHolder, info);

        // In selection mode the checkbox replaces the date and the star. INVISIBLE rather than
        // GONE keeps their space, so the row layout does not shift.
        if (isSelectionMode()) {
            itemHolder.checkBox.setVisibility(View.VISIBLE);
            itemHolder.dateGroupView.setVisibility(View.INVISIBLE);
            itemHolder.starImage.setVisibility(View.INVISIBLE);
            // This triggers the holder's checkbox listener, which sees no difference from
            // isSelected and so does nothing.
            itemHolder.checkBox.setChecked(isSelected(position));

        } else {
            // Any non-zero star value counts as starred and shows the star in place of the date.
            if (note.getProperty().getStar()  != 0) {
                // 显示星花
                itemHolder.checkBox.setVisibility(View.INVISIBLE);
                itemHolder.dateGroupView.setVisibility(View.INVISIBLE);
                itemHolder.starImage.setVisibility(View.VISIBLE);

            } else {
                itemHolder.checkBox.setVisibility(View.INVISIBLE);
                itemHolder.dateGroupView.setVisibility(View.VISIBLE);
                itemHolder.starImage.setVisibility(View.INVISIBLE);
                // The note time is turned into four digit images for month and day.
                DateImageHelper.setDateDrawables(itemHolder.monthNumber2Image, itemHolder.monthNumber1Image,
                        itemHolder.dayNumber2Image, itemHolder.dayNumber1Image, info.getTime());

            }
        }


        // Theme colors are applied on every bind, so rows pick up a theme change as they are
        // rebound.
        itemHolder.titleView.setTextColor(ITheme.getColor(R.color.note_list_item_title_color, ITheme.TxtColor.one));
        itemHolder.summaryView.setTextColor(ITheme.getColor(R.color.note_list_item_summary_color, ITheme.TxtColor.two));

        itemHolder.starImage.setImageDrawable(ITheme.getDrawable(R.drawable.note_list_item_star, ITheme.TxtColor.one));
        // Alpha is 1 in the default theme and 0.7 in other themes; the date digits and the date
        // line copy the star's alpha so they match.
        itemHolder.starImage.setAlpha(ITheme.isDefaultTheme() ? 1f : 0.7f);
        itemHolder.monthNumber2Image.setAlpha(itemHolder.starImage.getAlpha());
        itemHolder.monthNumber1Image.setAlpha(itemHolder.starImage.getAlpha());
        itemHolder.dayNumber2Image.setAlpha(itemHolder.starImage.getAlpha());
        itemHolder.dayNumber1Image.setAlpha(itemHolder.starImage.getAlpha());
        itemHolder.dateLineImage.setAlpha(itemHolder.starImage.getAlpha());

        // In the default theme DST mode keeps the checkbox drawable as it is and ignores the tint.
        // Other themes use SRC_IN to recolor it with the theme filling color.
        itemHolder.checkBox.setSupportButtonTintMode(ITheme.isDefaultTheme() ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
        itemHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.four)));

        itemHolder.dividingLineView.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        itemHolder.dateLineImage.setImageDrawable(ITheme.getDrawable(R.drawable.note_list_item_data_line, ITheme.TxtColor.one));

    }

    @Override
    protected int getFooterItemCount() {
        return 0;
    }

    /**
     * Inflates a plain header row; since getHeaderItemCount returns 0, no header positions exist
     * in the list.
     */
    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_list_header, parent, false);
        return new HeaderHolder(v);
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int headerIndex) {

    }

    @Override
    protected int getHeaderItemCount() {
        return 0;
    }

    private class HeaderHolder extends LoadMoreListAdapter.ClickViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

}
