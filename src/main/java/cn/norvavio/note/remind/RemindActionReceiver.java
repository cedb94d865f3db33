/*
 * Receives the reminder broadcast, reads its alarm id extra and passes a non-empty id to every
 * registered AlarmCallback, in registration order. RemindManager registers it for the reminder
 * action and adds callbacks through it.
 */
package cn.norvavio.note.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm的广播接受者.
 */
public class RemindActionReceiver extends BroadcastReceiver
{
    private List<AlarmCallback> callbacks = new ArrayList<AlarmCallback>();

    public void addCallback(AlarmCallback callback)
    {
        // contains compares with equals, so a callback added twice is still notified only once per
        // broadcast.
        if (!callbacks.contains(callback))
        {
            callbacks.add(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!intent.getAction().equals("cn.norvavio.note.remind.action"))
        {
            return;
        }

        String alarmId = intent.getStringExtra("cn.norvavio.note.remind.alarmId");

        // A broadcast with a missing or empty id reaches no callback.
        if (alarmId == null || alarmId.length() <= 0)
        {
            return;
        }
        for (AlarmCallback callback : callbacks)
        {
            callback.onAlarmFired(alarmId);
        }
    }

    public interface AlarmCallback
    {
        public void onAlarmFired(String alarmId);
    }
}
