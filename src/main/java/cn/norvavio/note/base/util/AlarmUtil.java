/*
 * Schedules a PendingIntent at a wall-clock time that wakes the device, using setExact on KitKat
 * and later and plain set before it.
 */
package cn.norvavio.note.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmUtil {
    /**
     * Fires at the given wall-clock time (RTC_WAKEUP); from API 19, where set() may be deferred,
     * through setExact.
     */
    public static void setExactAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            // Before API 19, set() fires at the given time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
