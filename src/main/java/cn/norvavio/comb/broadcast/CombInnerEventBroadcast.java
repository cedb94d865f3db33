/*
 * Keeps a per-project request delay and triggers the project's filter map request when it ends.
 * startRequestDelay stores the end time through GroupMenuDialog and schedules an alarm that
 * broadcasts this class's action with the project id; the receiver, registered only when a
 * listener is given, passes that id to the listener.
 */
package cn.norvavio.comb.broadcast;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.norvavio.note.base.util.ActivityStarter;
import cn.norvavio.note.base.util.AlarmUtil;
import cn.norvavio.note.base.util.PendingIntentUtil;

import combfilter.FilterMapListener;

import combhelper.FilterMapHelper;

import combutil.CombLog;
import combutil.GroupMenuDialog;

public class CombInnerEventBroadcast extends BroadcastReceiver {

    private FilterMapHelper helper;
    private Context context;
    private FilterMapListener listener;

    @SuppressLint("ContextDangerousMethodDetector")
    public CombInnerEventBroadcast(Context context, FilterMapHelper helper, FilterMapListener listener) {
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        if (listener != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("cn.norvavio.note.comb_core_filter_map_request");
            ActivityStarter.registerReceiver(context, this, filter);
        }
    }

    public void unregister() {
        ActivityStarter.unregisterReceiver(context, this);
    }


    public long getRequestTime(int projectId) {
        return GroupMenuDialog.readRequestTime(context, helper, projectId);
    }

    /**
     * True until the clock passes the stored end time; stored 20,000 ms with now 15,000 ms gives
     * true.
     */
    public boolean isInRequestDelay(int projectID) {
        long time = getRequestTime(projectID);
        CombLog.d(projectID, "isInCoreFilterMapRequestDelayTime: requestTime:" + time);
        return System.currentTimeMillis() < time;
    }

    /**
     * 开启请求等待时间
     */
    public void startRequestDelay(Context context, long ms, int projectID) {
        CombLog.d(projectID, "startCoreFilterMapRequestDelay:" + ms + " projectID:" + projectID);
        saveRequestTime(projectID, System.currentTimeMillis() + ms);
        final Intent intent = new Intent("cn.norvavio.note.comb_core_filter_map_request");
        intent.putExtra("KEY_PROJECT_ID", projectID);
        intent.setPackage(context.getPackageName());
        // The project id is the request code, so each project has its own PendingIntent;
        // cancelling it first replaces any alarm pending for that project.
        final PendingIntent pendingIntent = PendingIntentUtil.getBroadcast(context, projectID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
            long time = System.currentTimeMillis() + ms;
            // From API 23 setAndAllowWhileIdle lets the wakeup alarm fire while the device idles;
            // older versions go through AlarmUtil.setExactAlarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                AlarmUtil.setExactAlarm(alarmManager, pendingIntent, time);
            }
        } catch (Exception e) {
            // A scheduling failure is only logged; the end time has already been saved.
            CombLog.e("", e);
        }
    }

    public void saveRequestTime(int projectId, long time) {
        GroupMenuDialog.writeRequestTime(context, helper, projectId, time);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener == null){
            return;
        }
        if (intent != null) {
            int projectId = intent.getIntExtra("KEY_PROJECT_ID", -1);
            // Ids of 0 or below, including the -1 default for a missing extra, are ignored.
            if (projectId > 0) {
                listener.onFilterMapRequest(projectId);
            }
        }
    }
}
