package cn.norvavio.note.edit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter
{
    private static TimeFormatter instance;
    private SimpleDateFormat minuteSecondFormat;
    private SimpleDateFormat hourMinuteSecondFormat;

    public static TimeFormatter getInstance() {
        if (instance == null) {
            TimeFormatter formatter = new TimeFormatter();
            instance = formatter;
        }
        return instance;
    }

    public TimeFormatter() {
        this.minuteSecondFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        this.hourMinuteSecondFormat = new SimpleDateFormat("H:mm:ss", Locale.getDefault());
        this.minuteSecondFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.hourMinuteSecondFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String formatDuration(long duration) {
        return formatDuration(duration, false);
    }

    public String formatDuration(long duration, boolean indicateLongRecord)
    {
        // The formatters use UTC so no zone offset is applied to the duration;
        // durations of one hour or more switch to H:mm:ss, for example 3725000 ms gives 1:02:05.
        return ((indicateLongRecord) || (duration >= 3600000L) ? this.hourMinuteSecondFormat : this.minuteSecondFormat).format(new Date(duration));
    }
}
