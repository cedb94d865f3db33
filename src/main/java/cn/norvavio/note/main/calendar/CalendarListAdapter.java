/*
 * Binds notes to rows of a calendar list, each showing a title, a reminder time and date-digit
 * images, with no header or footer rows. The adapter's selection state drives both the row layout
 * and the checkboxes: in selection mode the checkbox replaces the date group, and checking a box
 * toggles the same selection that binding reads back. Clicks and long clicks on a row go to the
 * listeners set through the two setters, which may be left null. Theme colours and drawables are
 * reapplied on every bind, so a recycled row picks up a skin change.
 */
package cn.norvavio.note.main.calendar;

import android.content.Context;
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

import app.util.DateFormats;
import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.main.notelist.DateImageHelper;

import java.util.Date;

public class CalendarListAdapter extends SelectableAdapter<Note> {

    private Context context;
    /**
     * Both reminder colours are resolved once in the constructor and reused for every bound row.
     */
    private int completedColor;
    private int uncompletedColor;

    private LoadMoreListAdapter.OnItemClickListener clickListener;
    private LoadMoreListAdapter.OnItemLongClickListener longClickListener;

    public CalendarListAdapter() {
        context = AppBase.getInstance();
        completedColor = context.getResources().getColor(R.color.note_list_item_remind_time_completed_color);
        uncompletedColor = context.getResources().getColor(R.color.note_list_item_remind_time_uncompleted_color);
    }

    /**
     * Either listener may stay null; the view holder checks before calling it.
     */
    public void setClickListener(LoadMoreListAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(LoadMoreListAdapter.OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup viewGroup, int i) {
        return new CalendarViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calendar_list_item, viewGroup, false));
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder h, int i) {
        // The cast holds because createContentViewHolder only ever creates CalendarViewHolder
        // instances.
        CalendarViewHolder holder = (CalendarViewHolder) h;
        Note note = getItem(i);
        NoteInfo noteInfo = note.getInfo();
        NoteProperty noteProperty = note.getProperty();

        bindTitle(holder, noteInfo);
        bindRemindStatus(holder, noteProperty);


        DateImageHelper.setDateDrawables(holder.monthNumber2, holder.monthNumber1, holder.dayNumber2, holder.dayNumber1, noteProperty.getRemindTime());

        // Selection mode swaps the checkbox in for the date group; INVISIBLE rather than GONE
        // keeps both taking space, so the row does not shift when the mode toggles. Setting the
        // checked state fires the holder's listener, which then does nothing because the state
        // already matches isSelected.
        if (isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.dateGroup.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(isSelected(i));
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.dateGroup.setVisibility(View.VISIBLE);

            DateImageHelper.setDateDrawables(holder.monthNumber2, holder.monthNumber1, holder.dayNumber2, holder.dayNumber1, noteProperty.getRemindTime());
        }

        //检测皮肤切换
        holder.title.setTextColor(ITheme.getColor(R.color.note_list_item_title_color, ITheme.TxtColor.one));
        holder.remindTime.setTextColor(ITheme.getColor(R.color.note_list_item_remind_time_completed_color, ITheme.TxtColor.two));
        holder.remindCompleteIcon.setImageDrawable(ITheme.getDrawable(R.drawable.public_remind_bell, ITheme.TxtColor.two));
        // The default theme uses DST, which leaves the checkbox's own drawable untinted, while
        // other themes tint it with SRC_IN in the theme's filling colour.
        holder.checkBox.setSupportButtonTintMode(ITheme.isDefaultTheme() ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_IN);
        holder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.four)));
        holder.dividingLine.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        holder.dateLine.setImageDrawable(ITheme.getDrawable(R.drawable.note_list_item_data_line, ITheme.TxtColor.one));

    }

    private void bindRemindStatus(CalendarViewHolder holder, NoteProperty noteProperty) {
        // The layout is only made visible when it is not already, so a recycled row skips a
        // redundant visibility change.
        if (holder.remindStatusLayout.getVisibility() != View.VISIBLE) {
            holder.remindStatusLayout.setVisibility(View.VISIBLE);
        }
        long remindTime = noteProperty.getRemindTime();
        // Only hours and minutes are shown, so a reminder at 14:05 reads "14:05"; the day and
        // month come from the date images.
        holder.remindTime.setText(DateFormats.format(new Date(remindTime), "HH:mm"));
        // Statuses 0 and 2 share the completed colour with the bell hidden, and 1 gets the
        // uncompleted colour with the bell shown. Any other value keeps the colour and bell
        // visibility left from the row's previous binding.
        switch (noteProperty.getRemindStatus()) {
            case 0:
            case 2:
                holder.remindTime.setTextColor(completedColor);
                holder.remindCompleteIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.remindTime.setTextColor(uncompletedColor);
                holder.remindCompleteIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Falls back from title to content to a default string: title "" with content "Buy milk" shows
     * "Buy milk", and both empty shows the default text.
     */
    private void bindTitle(CalendarViewHolder holder, NoteInfo noteInfo) {
        String title = noteInfo.getTitle();
        String content = noteInfo.getContent();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(R.string.note_img_default_info);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(TextUtils.isEmpty(title) ? content : title);
        }
    }

    /**
     * With no header or footer rows, a content index equals the adapter position.
     */
    @Override
    protected int getFooterItemCount() {
        return 0;
    }

    @Override
    protected int getHeaderItemCount() {
        return 0;
    }

    /**
     * Defers to the parent's type, so every content row uses one view type.
     */
    @Override
    protected int getContentItemViewType(int position) {
        return super.getContentItemViewType(position);
    }

    /**
     * Rows are clicked and long-clicked on the whole item view, the bell on its own; the checkbox
     * only syncs its state into the adapter's selection.
     */
    private class CalendarViewHolder extends LoadMoreListAdapter.ClickViewHolder {
        TextView title;
        View remindStatusLayout;
        TextView remindTime;
        ImageView remindCompleteIcon;
        AppCompatCheckBox checkBox;
        View dateGroup;
        ImageView dateLine;
        ImageView dayNumber2;
        ImageView dayNumber1;
        ImageView monthNumber2;
        ImageView monthNumber1;
        View dividingLine;

        public CalendarViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            remindStatusLayout = itemView.findViewById(R.id.remind_status_layout);
            remindTime = (TextView) itemView.findViewById(R.id.remind_time);
            remindCompleteIcon = (ImageView) itemView.findViewById(R.id.remind_complete_icon);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
            dayNumber2 = (ImageView) itemView.findViewById(R.id.day_number_2);
            dayNumber1 = (ImageView) itemView.findViewById(R.id.day_number_1);
            monthNumber2 = (ImageView) itemView.findViewById(R.id.month_number_2);
            monthNumber1 = (ImageView) itemView.findViewById(R.id.month_number_1);
            dateGroup = itemView.findViewById(R.id.note_list_date_group);
            dateLine = (ImageView) itemView.findViewById(R.id.note_list_date_line);
            dividingLine = itemView.findViewById(R.id.list_item_dividing_line);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            remindCompleteIcon.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is NO_POSITION while the row is detached or awaiting layout,
                    // and the change is then ignored. Toggling only when the box differs from the
                    // stored selection stops the setChecked call made during binding from flipping
                    // the selection a second time.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && isSelected(position) != isChecked) {
                        toggleSelection(position);
                    }
                }
            });
        }

        @Override
        protected void onItemClick(View view, int position) {
            if (clickListener != null) {
                clickListener.onItemClick(view, position);
            }
        }

        @Override
        protected void onItemLongClick(View view, int position) {
            // Because there are zero header rows, the position passed on is the note's index in
            // the list, the same value onItemClick passes.
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, position - getHeaderItemCount());
            }
        }

    }

}
