/*
 * Schedules and cancels wall-clock wake-up alarms for a PendingIntent through AlarmManager.
 */
package cn.norvavio.note.base.remind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class AlarmHelper {
    public static boolean scheduleAlarm(Context context, long triggerAt, PendingIntent pendingIntent) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Before KitKat, plain set() is used. From KitKat on, setWindow is looked up by reflection
        // with a window of 3000 ms starting at triggerAt. Any lookup or invocation failure is
        // printed and reported by returning false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            try {
                Method m = AlarmManager.class.getMethod("setWindow", int.class, long.class, long.class, PendingIntent.class);
                m.invoke(alarm, AlarmManager.RTC_WAKEUP, triggerAt, 3000, pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels alarms whose PendingIntent matches the one passed in.
        alarm.cancel(pendingIntent);
    }
}
