/*
 * Dialog for picking a reminder date and time from day, hour and minute wheels plus an on/off
 * checkbox, placed in the OkCancelDialog content area. The constructor records the starting time
 * (cut to whole minutes) and the toggle state as the originals. Every wheel or checkbox change
 * runs refreshState, which compares the current pick with those originals. It enables the checkbox
 * only for future times and refreshes the labels and the OK text. Callers read the result through
 * getSelectedTime, getMode, isTimeChanged, isRemindCleared and isRemindEnabled.
 */
package cn.norvavio.note.base.remind;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LayoutRes;
import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.stat.Statistics;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RemindDialog extends OkCancelDialog {

    private TextView dateTimeText;
    private TextView dateDayText;
    private HourWheelView hourWheel;
    private MinuteWheelView minuteWheel;
    private DayWheelView dayWheel;
    private AppCompatCheckBox remindToggle;

    private long originalTime;
    /**
     * 1 means the reminder was on. Any other value counts as off.
     */
    private int originalToggle;
    /**
     * While this is 1, the OK button reads as the clear action. refreshState changes it to 2 once
     * the user changes anything.
     */
    private int mode;

    private View contentView2;

    public static final long defaultRemindTime() {
        // The time is moved 15 minutes ahead, cut down to a 30-minute multiple since the epoch,
        // then moved up one slot. For example, 10:05 becomes 10:20, then 10:00, then 10:30; 10:20
        // becomes 10:35, then 10:30, then 11:00. The result is 15 to 45 minutes ahead.
        return ((System.currentTimeMillis() + 15 * 60 * 1000) / (30 * 60 * 1000) + 1) * (30 * 60 * 1000);
    }

    public RemindDialog(Context context, int curMode, long curTime, int curToggle) {
        // setRemindTime needs the wheels, which are assigned in createContentView, so they must
        // exist once super(context) returns.
        super(context);
        this.mode = curMode;
        setRemindTime(curTime);
        setToggleState(curToggle);
    }

    private void setRemindTime(long time) {
        // Cuts the time to whole minutes, so 12:34:56.789 becomes 12:34:00.000. This matches
        // getSelectedTime, whose seconds are always zero, so an unchanged pick compares equal.
        time = time / (60 * 1000) * (60 * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        hourWheel.setHour(hour);
        minuteWheel.setMinute(minute);
        dayWheel.setCalendar(calendar);
        originalTime = time;
    }

    private void setToggleState(int toggle) {
        remindToggle.setChecked(toggle == 1);
        originalToggle = toggle;
    }

    private boolean isDirty() {
        if (originalTime != getSelectedTime()) return true;
        boolean oldToggle = (originalToggle == 1);
        return oldToggle != remindToggle.isChecked();
    }

    private void refreshState() {
        // This change only goes one way. Restoring the original values does not bring mode back to
        // 1.
        if (mode == 1 && isDirty()) {
            mode = 2;
        }
        boolean future = getSelectedTime() > System.currentTimeMillis();
        // Past times disable the checkbox, which also makes isRemindEnabled false whatever the
        // check state.
        remindToggle.setEnabled(future);
        remindToggle.setClickable(remindToggle.isEnabled());

        updateButtonText();
        updateDateLabels();
    }

    private void updateButtonText() {
        if (mode == 1) {
            okText.setText(StringRes.public_remind_clear);
        } else {
            okText.setText(StringRes.public_ok);
        }
    }

    private void updateDateLabels() {
        String timeStr = hourWheel.getCalendarText() + " : " + minuteWheel.getCalendarText();
        dateTimeText.setText(timeStr);
        dateDayText.setText(dayWheel.getCalendarText());
    }

    @Override
    protected View createContentView() {
        ViewGroup parentView = (ViewGroup) super.createContentView();
        contentView2 = getLayoutInflater().inflate(LayoutRes.public_remind_layout, null);

        FrameLayout contentLayout = (FrameLayout) parentView.findViewById(IdRes.dialog_content_layout);
        contentLayout.addView(contentView2);

        hourWheel = (HourWheelView) contentView2.findViewById(IdRes.public_hour_wheel);
        minuteWheel = (MinuteWheelView) contentView2.findViewById(IdRes.public_minute_wheel);
        dayWheel = (DayWheelView) contentView2.findViewById(IdRes.public_day_wheel);
        remindToggle = (AppCompatCheckBox) contentView2.findViewById(IdRes.public_remind_toggle);
        // Checked before the listener is attached, so refreshState does not run while dateTimeText
        // is still unassigned.
        remindToggle.setChecked(true);
        remindToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshState();
            }
        });

        // While the checkbox is disabled it is also not clickable. A tap on the surrounding row
        // then only records an event.
        contentView2.findViewById(IdRes.public_remind_toggle_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!remindToggle.isEnabled()) {
                    Statistics.recordEvent("remind_dialog_unable");
                }
            }
        });

        // The wheels first show defaultRemindTime; the constructor then replaces this with
        // curTime.
        Calendar selectedDate = Calendar.getInstance();
        long futureTime = defaultRemindTime();
        selectedDate.setTimeInMillis(futureTime);

        int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
        int minute = selectedDate.get(Calendar.MINUTE);

        hourWheel.setHour(hour);
        minuteWheel.setMinute(minute);
        dayWheel.setCalendar(selectedDate);

        dateTimeText = (TextView) contentView2.findViewById(IdRes.public_date_time);
        dateDayText = (TextView) contentView2.findViewById(IdRes.public_date_day);
        // The labels are filled here because wheel listeners are only attached in show.
        updateDateLabels();
        updateButtonText();

        return parentView;
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.public_dialog_ok_cancel_scroll_layout;
    }

    public int getMode() {
        return mode;
    }

    public long getSelectedTime() {
        int year = dayWheel.getCalendar().get(Calendar.YEAR);
        int month = dayWheel.getCalendar().get(Calendar.MONTH);
        int day = dayWheel.getCalendar().get(Calendar.DAY_OF_MONTH);

        int hour = hourWheel.getHour();
        int minute = minuteWheel.getMinute();

        // Uses the local time zone, with seconds and milliseconds left at zero.
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    public boolean isTimeChanged() {
        return originalTime != getSelectedTime();
    }

    public boolean isRemindCleared() {
        // True only when the reminder was on at the start and is now unchecked; the enabled state
        // is not considered.
        return originalToggle == 1 && !remindToggle.isChecked();
    }

    public void hideContentView() {
        contentView2.setVisibility(View.GONE);
    }

    /**
     * True once hideContentView has turned the dialog into the clear confirmation.
     */
    public boolean isRemindSet() {
        return contentView2.getVisibility() == View.GONE;
    }

    public boolean isRemindEnabled() {
        return remindToggle.isChecked() && remindToggle.isEnabled();
    }

    private WheelView.OnIndexChangedListener changeListener = new WheelView.OnIndexChangedListener() {
        @Override
        public void onIndexChanged(int index) {
            refreshState();
        }
    };

    @Override
    public void show() {
        super.show();
        // The listeners are attached only after showing, so setup calls made earlier never trigger
        // refreshState.
        dayWheel.setListener(changeListener);
        hourWheel.setListener(changeListener);
        minuteWheel.setListener(changeListener);

        PorterDuff.Mode mode;
        // DST keeps the checkbox drawable's own colors, so the tint has no visible effect on the
        // default theme. SRC_IN recolors the drawable with the tint list.
        if (ITheme.isDefaultTheme()) {
            mode = PorterDuff.Mode.DST;
        } else {
            mode = PorterDuff.Mode.SRC_IN;
        }

        remindToggle.setSupportButtonTintMode(mode);
        ColorStateList toggleStates = ColorStateList.valueOf(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.eight));
        remindToggle.setSupportButtonTintList(toggleStates);
    }
}
