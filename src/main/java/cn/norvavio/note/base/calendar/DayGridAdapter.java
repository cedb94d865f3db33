/*
 * Base RecyclerView adapter for a calendar page of day cells. Subclasses fill the days list
 * through buildDays, which runs at construction and again whenever setSelectedDate replaces the
 * selection. onBindViewHolder then styles each cell from selectedDate, today and isInPage, and
 * asks DateFilterManager whether to add a dot under it. A tap selects the tapped day, redraws
 * every cell and hands the listener a copy.
 */
package cn.norvavio.note.base.calendar;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvavio.note.base.ColorRes;
import cn.norvavio.note.base.DimenRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Day cells of one calendar page (Sunday first): today, the selected day and days outside the
 * page's month look apart, and a dot marks the days DateFilterManager lets through.
 */
abstract class DayGridAdapter extends RecyclerView.Adapter<DayGridAdapter.DayHolder> {

    protected final RecyclerView recyclerView;
    /**
     * Starts as the moment of construction; only its day fields matter for the comparisons below.
     */
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * Taken once, so refreshToday must be called for the highlight to follow a change of day.
     */
    private Calendar today = Calendar.getInstance();
    private OnDateChangeListener listener;
    private final List<Calendar> days = new ArrayList<>();

    DayGridAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Runs the subclass's buildDays from this constructor, before any subclass fields are set.
        buildDays(selectedDate, days);
    }

    /**
     * Fills the page's days for the given selected date.
     */
    protected abstract void buildDays(Calendar selected, List<Calendar> days);

    /**
     * Whether the day belongs to the page (else drawn light).
     */
    protected abstract boolean isInPage(Calendar day, Calendar selected);

    public void refreshToday() {
        today = Calendar.getInstance();
        notifyDataSetChanged();
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedDate(Calendar date) {
        // Cloned so later changes to the caller's calendar do not move the selection.
        selectedDate = (Calendar) date.clone();
        days.clear();
        buildDays(selectedDate, days);
        notifyDataSetChanged();
    }

    public Calendar getSelectedDate() {
        // Returns the adapter's own instance, whereas the listener receives a clone.
        return selectedDate;
    }

    static boolean isSameDay(Calendar a, Calendar b) {
        // Compares year and day of year only, so times of day are ignored.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The Sunday on or before the given day, at midnight.
     */
    static Calendar sundayOf(Calendar date) {
        Calendar c = Calendar.getInstance();
        // Clearing before setting the date leaves the time at midnight; adding SUNDAY minus the
        // weekday steps back, e.g. a Thursday (5) moves back 4 days and a Sunday stays put.
        c.clear();
        c.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources res = parent.getResources();
        TextView cell = new TextView(parent.getContext());
        // Cells are plain TextViews built in code, with height and text size taken from the
        // dimension resources.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                res.getDimensionPixelSize(DimenRes.calendar_day_height)));
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(DimenRes.calendar_day_size));
        return new DayHolder(cell);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        Calendar day = days.get(position);
        TextView cell = (TextView) holder.itemView;
        Resources res = cell.getResources();
        cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));

        boolean selected = isSameDay(day, selectedDate);
        // The selected state takes precedence over today and page styling: it gets the filled
        // circle and high-contrast text.
        cell.setSelected(selected);
        if (selected) {
            int size = res.getDimensionPixelSize(DimenRes.calendar_day_bg_size);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(res.getColor(ColorRes.calendar_date_today_bg_color));
            circle.setSize(size, size);
            // Wrapped so the circle keeps its own size rather than stretching to fill the cell.
            cell.setBackground(new CenteredDrawable(circle, size));
            cell.setTextColor(res.getColor(ColorRes.calendar_date_text_high));
        } else {
            // Cleared because a recycled holder may still carry the selection circle.
            cell.setBackground(null);
            // Order of checks: today's colour first, then the normal colour for days in the page,
            // and the light colour for the rest.
            if (isSameDay(day, today)) {
                cell.setTextColor(res.getColor(ColorRes.calendar_date_today_bg_color));
            } else if (isInPage(day, selectedDate)) {
                cell.setTextColor(res.getColor(ColorRes.calendar_date_text_normal));
            } else {
                cell.setTextColor(res.getColor(ColorRes.calendar_date_text_light));
            }
        }

        // The dot sits as a bottom compound drawable; the else branch removes it from recycled
        // cells.
        if (DateFilterManager.getInstance().isAllowed(day.getTime())) {
            int dot = res.getDimensionPixelSize(DimenRes.calendar_remind_size);
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setColor(res.getColor(ColorRes.calendar_remind_color));
            mark.setSize(dot, dot);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mark);
        } else {
            cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    class DayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        DayHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A click can arrive while the holder has no position, for example during a data
            // change; it is ignored then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Only the selection changes here and the days list is not rebuilt, so tapping a light
            // day in a month page does not move the page.
            selectedDate = (Calendar) days.get(position).clone();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onDateSelected((Calendar) selectedDate.clone());
            }
        }
    }

    /**
     * Draws the selection circle at its own size in the middle of the cell.
     */
    private static class CenteredDrawable extends android.graphics.drawable.InsetDrawable {
        private final int size;

        CenteredDrawable(android.graphics.drawable.Drawable drawable, int size) {
            super(drawable, 0);
            this.size = size;
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            // Centres a square of the given size in the cell bounds, e.g. bounds 0 to 100 wide
            // with size 40 give 30 to 70.
            int left = bounds.centerX() - size / 2;
            int top = bounds.centerY() - size / 2;
            getDrawable().setBounds(left, top, left + size, top + size);
        }
    }
}
