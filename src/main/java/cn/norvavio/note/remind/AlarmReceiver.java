/*
 * Broadcast receiver that forwards reminder alarms to listeners registered on this instance. It
 * accepts only the remind action, reads the alarm id extra and calls every listener with it.
 */
package cn.norvavio.note.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public interface OnAlarmListener {
        /**
         * 提醒通知成功的监听器
         *
         * @param id id
         */
        void onAlarm(String id);
    }

    private List<OnAlarmListener> listeners = new ArrayList<>();

    /**
     * Skips a listener that is already present, so each one is called once per alarm even if it is
     * added repeatedly.
     */
    public void addListener(OnAlarmListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("cn.norvavio.note.remind.action"))
            return;


        final String id = intent.getStringExtra("cn.norvavio.note.remind.alarmId");
        // Null or empty ids are dropped without notifying any listener.
        if (id != null && id.length() > 0) {
            for (OnAlarmListener listener : listeners) {
                listener.onAlarm(id);
            }
        }
    }
}
