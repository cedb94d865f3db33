/*
 * Keeps reminder alarms in step with the stored reminders. Each note with a reminder gets a
 * request code saved in RemindDao, and that code plus the note id identify the PendingIntent
 * handed to AlarmHelper. init builds the single instance, registers the reminder-action and
 * overdue receivers on the given context, and replays every stored reminder from its note
 * property: future times are scheduled again, and past ones are broadcast at once. firedIds and
 * dueIds hold ids that were already broadcast, so a reminder is not reported twice. The overdue
 * broadcast removes ids from both lists and tells the listener when the last fired id clears.
 */
package cn.norvavio.note.remind;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.norvavio.note.base.remind.AlarmHelper;
import cn.norvavio.note.basesyncadapter.SyncAdapter;
import cn.norvavio.note.db.DaoManager;
import cn.norvavio.note.dao.RemindDao;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.Reminder;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.core.NoteService;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules and cancels reminder alarms and keeps track of fired and due reminders.
 */
public class RemindManager
{
    /**
     * Replaced by each init and cleared by destroy; getInstance returns null before init and after
     * destroy.
     */
    private static RemindManager instance;

    private Context context;

    private RemindActionReceiver actionReceiver;

    private RemindDao remindStore;

    private RemindListener listener;
    private OverdueReceiver overdueReceiver;

    /**
     * Ids broadcast by fireAlarm during the startup replay. Entries have no duplicates and are
     * removed one at a time by OverdueReceiver.
     */
    private List<String> firedIds; // alarm fired
    /**
     * Ids broadcast by scheduleReminder for a past time. It stops the same due reminder from being
     * broadcast twice, and entries leave when the reminder is moved into the future or reported
     * overdue.
     */
    private List<String> dueIds; // reminder Due

    private RemindManager(Context context)
    {
        this.context = context;
        actionReceiver = new RemindActionReceiver();
        remindStore = (RemindDao) DaoManager.getInstance().getDao("REMIND");
        overdueReceiver = new OverdueReceiver();
        firedIds = new ArrayList<String>();
        dueIds = new ArrayList<String>();

        // Both receivers are registered on this context and are unregistered again in teardown.
        IntentFilter filter = new IntentFilter("cn.norvavio.note.remind.action");
        context.registerReceiver(actionReceiver, filter);
        filter = new IntentFilter("cn.norvavio.note.remind.alarmmanager.action.overdue");
        context.registerReceiver(overdueReceiver, filter);
    }

    /**
     * 根据给定的Remind, 创建一个Pending Intent, 这个Pending Intent的用处是
     * setAlarm/cancelAlarm
     */
    private PendingIntent createPendingIntent(Context context, int requestCode, String noteId)
    {
        // Android matches PendingIntents by action and request code, not by extras. cancelAlarm
        // must therefore rebuild the intent with the request code used for scheduling.
        // FLAG_UPDATE_CURRENT puts this note id into an existing matching intent.
        Intent intent = new Intent("cn.norvavio.note.remind.action");
        if (!TextUtils.isEmpty(noteId))
        {
            intent.putExtra("cn.norvavio.note.remind.alarmId", noteId);
        }
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Asks for a sync once no reminder is stored, for example after the last alarm has been
     * cancelled.
     */
    private void syncWhenEmpty()
    {
        List<Reminder> reminders = remindStore.listAll();
        if (reminders == null || reminders.size() == 0)
            SyncAdapter.requestSync(context);
    }

    public static void init(Context context)
    {
        // A repeated init tears down the previous instance first, so its receivers are not left
        // registered next to the new ones.
        if (instance != null)
            instance.teardown();

        instance = new RemindManager(context);
        instance.loadExistingReminders();
    }

    private void fireAlarm(String noteId, long fireTime)
    {
        // Only reminders whose time has passed and that have a non-empty id are fired.
        if (fireTime > System.currentTimeMillis() || TextUtils.isEmpty(noteId))
            return;

        // Cancelling first removes the scheduled alarm and frees the stored request code. The
        // broadcast below then runs the RemindActionReceiver callbacks straight away instead of
        // waiting for AlarmManager.
        cancelAlarm(noteId);
        Intent intent = new Intent("cn.norvavio.note.remind.action");
        intent.putExtra("cn.norvavio.note.remind.alarmId", noteId);
        context.sendBroadcast(intent);
        if (!firedIds.contains(noteId))
            firedIds.add(noteId);
    }

    /**
     * Returns the note's stored request code, or else picks the first gap in the stored codes
     * starting from 1 and saves it. For example, codes 1,2,4 give 3 (the scan stops when 4 differs
     * from 3), and codes 1,2,3 run to the end and give 4. The scan finds the first free code only
     * when listAll returns the codes in ascending order.
     */
    private int requestCodeFor(String noteId)
    {
        final int code = remindStore.requestCode(noteId);
        // -1 means no code is stored for this note yet.
        if (code != -1)
            return code;

        // 查找一个的request code用于唯一标示这个提醒
        List<Reminder> reminders = remindStore.listAll();
        int newRequestCode = 1;
        if (reminders == null || reminders.size() == 0)
        {
            remindStore.save(noteId, newRequestCode);
        }
        else
        {
            for (int i = 0, count = reminders.size(); i < count; i++, newRequestCode++)
            {
                if (newRequestCode != reminders.get(i).requestCode)
                    break;
            }

            remindStore.save(noteId, newRequestCode);
        }

        return newRequestCode;
    }

    private void teardown()
    {
        // After teardown, context and actionReceiver are null, so the instance cannot be used any
        // more; init and destroy replace or drop it for that reason.
        context.unregisterReceiver(actionReceiver);
        context.unregisterReceiver(overdueReceiver);
        actionReceiver = null;

        context.stopService(new Intent(context, NoteService.class));

        context = null;
    }

    public static RemindManager getInstance()
    {
        return instance;
    }

    /**
     * 加载现在所有的提醒.
     */
    private void loadExistingReminders()
    {
        // Each stored reminder's note property is read through NoteServiceClient, and the time
        // check happens in the asynchronous callback.
        List<Reminder> currentReminders = remindStore.listAll();
        if (currentReminders != null && currentReminders.size() != 0)
        {
            for (int i = 0; i < currentReminders.size(); i++)
            {
                final Reminder reminder = currentReminders.get(i);
                NoteServiceClient.ClientCallbackAdapter<NoteProperty> callback = new NoteServiceClient.ClientCallbackAdapter<NoteProperty>()
                {
                    @Override
                    public void onDeliverData(NoteProperty property)
                    {
                        long fireTime = property.getRemindTime();
                        // A reminder at most one minute old is still passed to scheduleReminder
                        // with mode 1, which finds it past and reports it as due. Older ones go to
                        // fireAlarm. Example at 10:00:00: a reminder at 9:59:30 is later than
                        // 9:59:00 and lands in dueIds, while one at 9:58 lands in firedIds.
                        long current = System.currentTimeMillis() - 60 * 1000; // 如果设置的时间的1分钟之前, 那么立即触发
                        String noteId = property.getNoteId();
                        if (fireTime > current)
                        {
                            scheduleReminder(noteId, fireTime, 1);
                        }
                        else
                        {
                            fireAlarm(noteId, fireTime);
                        }
                    }
                };

                NoteServiceClient.getInstance().readNotePropertyById(reminder.noteId, callback);
            }
        }
    }

    public static void destroy()
    {
        if (instance != null)
        {
            instance.teardown();
            instance = null;
        }
    }

    /**
     * Called when the last fired reminder has been reported overdue.
     */
    public interface RemindListener
    {
        void onRemindersCleared(Context context);
    }

    public void setListener(RemindListener listener)
    {
        this.listener = listener;
    }

    public void addAlarmCallback(RemindActionReceiver.AlarmCallback callback)
    {
        // Callbacks are held by the receiver registered in the constructor, so they hear every
        // reminder broadcast on this instance's context.
        actionReceiver.addCallback(callback);
    }

    /**
     * cancel alarm of the reminder
     */
    public void cancelAlarm(String noteId)
    {
        int requestCode = remindStore.requestCode(noteId);
        // No stored code means no alarm was scheduled here, so there is nothing to cancel.
        if (requestCode == -1)
            return;

        PendingIntent pendingIntent = createPendingIntent(context, requestCode, noteId);
        AlarmHelper.cancelAlarm(context, pendingIntent);
        // Removing the stored code frees it for reuse by requestCodeFor. Once the store is empty,
        // syncWhenEmpty asks for a sync.
        remindStore.removeByNote(noteId);

        syncWhenEmpty();
    }

    /**
     * 执行提醒事件，存在两种逻辑
     * 1. setAlarm
     * 2. cancelAlarm
     */
    public void scheduleReminder(String noteId, long fireTime, int mode)
    {
        // Modes 0 and 2 cancel the alarm. Mode 1 schedules it, or reports it as due when its time
        // has passed. Any other mode does nothing.
        switch (mode)
        {
        case 0:
        case 2:
            cancelAlarm(noteId);
            break;

        case 1:
            // 如果是未来的时候
            if (fireTime > System.currentTimeMillis())
            {
                // Leaving the due set lets the reminder be reported again if it becomes due later.
                dueIds.remove(noteId);

                int requestCode = requestCodeFor(noteId);
                PendingIntent alarm = createPendingIntent(context, requestCode, noteId);
                AlarmHelper.scheduleAlarm(context, fireTime, alarm);
                // A sync is scheduled after every future alarm is set.
                SyncAdapter.scheduleSync(context);
            }
            else
            {
                // 同一次提醒, 无论是过期提醒还是过期后设置到非过期, 一次提醒只能标记一次.
                if (TextUtils.isEmpty(noteId) || dueIds.contains(noteId))
                    return;

                dueIds.add(noteId);
                cancelAlarm(noteId);
                Intent intent = new Intent("cn.norvavio.note.remind.action");
                intent.putExtra("cn.norvavio.note.remind.alarmId", noteId);
                context.sendBroadcast(intent);
            }
            break;
        }
    }

    /**
     * Handles the overdue broadcast that ReminderNotifyFragment sends after a reminder is
     * confirmed or its time is set again.
     */
    class OverdueReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cn.norvavio.note.remind.alarmmanager.action.overdue".equals(action))
            {
                // remind超时了。
                String noteId = intent.getStringExtra("cn.norvavio.note.remind.alarmmanager.noteId");
                dueIds.remove(noteId);
                // remove returns true only if the id was present. The listener is therefore called
                // only when this removal empties firedIds, never for an id that was not fired.
                boolean updated = firedIds.remove(noteId);
                if (updated && firedIds.size() == 0 && listener != null)
                    listener.onRemindersCleared(context);
            }
        }
    }
}
