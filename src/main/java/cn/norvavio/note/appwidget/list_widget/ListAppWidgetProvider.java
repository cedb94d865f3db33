/*
 * Keeps each list widget instance's choice of content and redraws the widget when it changes. Each
 * widget id has a group id and name stored under keys like "NOTE_GROUP_ID:12". Home and Recent
 * reminders are fixed ids, and any other value is a note group looked up through
 * NoteServiceClient. Two custom broadcasts drive updates: action_update, sent per widget by
 * updateAll, and action_check_groups_for_result, sent by the group picker. Both are handled in
 * onReceive and lead into updateWidget, which sets the group title and then rebuilds every
 * instance through refreshWidgets.
 */
package cn.norvavio.note.appwidget.list_widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.norvavio.note.R;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class ListAppWidgetProvider extends AppWidgetProvider
{
    /**
     * 日志
     */
    private final static String TAG = ListAppWidgetProvider.class.getSimpleName();
    /**
     * --- parameter --- 组id
     */
    public final static String NOTE_GROUP_ID = "NOTE_GROUP_ID";
    /**
     * --- action --- 根据组id和appWidgetId,获取组信息,然后更新配置信息,界面显示等
     */
    public final static String action_update = "cn.norvavio.note.widget.list_widget.action_update";
    /**
     * --- parameter --- appWidgetId
     */
    public final static String APPWIDGET_ID = "APPWIDGET_ID";
    // 服务提供对象
    private NoteServiceClient noteServiceClient;
    /**
     * --- action --- 从类目列表活动切换类目,实现更新桌面组件
     */
    public final static String action_check_groups_for_result = "cn.norvavio.note.widget.list_widget.action_check_groups_for_result";
    /**
     * --- parameter --- 笔记管理器类目名
     */
    public final static String INTENT_NOTE_GROUP_NAME = "INTENT_NOTE_GROUP_NAME";
    /**
     * 首页笔记id
     */
    public final static String HOME_NOTE_GROUP_ID = "HOME_NOTE_GROUP_ID";
    /**
     * 最近笔记id
     */
    public final static String CALENDAR_RECENT_NOTE_GROUP_ID = "CALENDAR_RECENT_NOTE_GROUP_ID";
    // 设置组id
    public static void saveGroup(int appWidgetId, String group_id, String group_name) {
        // Writes both keys together so id and name stay paired; for widget 12 the keys are
        // "NOTE_GROUP_ID:12" and "INTENT_NOTE_GROUP_NAME:12".
        PersistentsMgr.getSharedStorage().putString(NOTE_GROUP_ID + ":" + appWidgetId, group_id);
        PersistentsMgr.getSharedStorage().putString(INTENT_NOTE_GROUP_NAME + ":" + appWidgetId, group_name);
    }
    // 获取组id
    public static String getGroupId(int appWidgetId) {
        String group_id = PersistentsMgr.getSharedStorage().getString(NOTE_GROUP_ID + ":" + appWidgetId, null);
        // A widget with no stored id defaults to Home, and that default is saved so later reads
        // agree.
        if (group_id == null) {
            group_id = HOME_NOTE_GROUP_ID;
            saveGroup(appWidgetId, HOME_NOTE_GROUP_ID, HOME_NOTE_GROUP_ID);
        }
        return group_id;
    }
    // 获取组名
    public static String getGroupName(int appWidgetId) {
        String group_name = PersistentsMgr.getSharedStorage().getString(INTENT_NOTE_GROUP_NAME + ":" + appWidgetId, null);
        // A missing name also resets the stored id to Home, keeping the pair consistent.
        if (group_name == null) {
            group_name = HOME_NOTE_GROUP_ID;
            saveGroup(appWidgetId, HOME_NOTE_GROUP_ID, HOME_NOTE_GROUP_ID);
        }
        return group_name;
    }
    /**
     * 最后一次更新全部桌面组件的时间(毫秒)
     */
    private static long lastUpdateTime = 0l;
    // 更新全部桌面组件
    public static void updateAll(Context context) {
        // Throttles bursts: calls at 0 ms and 1500 ms send one round of broadcasts, and a call at
        // 2500 ms sends another. onReceive also stamps this time after a picker choice, so an
        // updateAll within two seconds of it is dropped.
        if (System.currentTimeMillis() - lastUpdateTime > 2000l) {
            lastUpdateTime = System.currentTimeMillis();
            ComponentName cn = new ComponentName(context, ListAppWidgetProvider.class);  
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            for (int appWidgetId : appWidgetIds)
            {
                // Each instance gets its own action_update broadcast, so the redraw runs in
                // onReceive through the per-widget path.
                sendUpdateBroadcast(context, appWidgetId);
            }
        }
    }
    // 发送组件更新广播
    private static void sendUpdateBroadcast(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ListAppWidgetProvider.class);
        intent.setAction(action_update);
        intent.putExtra(APPWIDGET_ID, appWidgetId);
        context.sendBroadcast(intent);
    }
    // 刷新全部桌面组件
    private void refreshWidgets(Context context) {
        // Builds a complete RemoteViews for each instance on every call: list adapter, logo,
        // new-note button carrying that widget's stored group, and group button, then pushes it
        // with updateAppWidget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ListAppWidgetProvider.class));
        for (int widgetId : appWidgetIds) {
            ListAppWidgetRemoteViews r = new ListAppWidgetRemoteViews(context);
            r.setListAdapter(widgetId);
            r.setLogoButton(widgetId);
            r.setNewNoteButton(widgetId, getGroupId(widgetId), getGroupName(widgetId));
            r.setGroupButton(widgetId);
            appWidgetManager.updateAppWidget(widgetId, r);
        }
    }
    /**
     * 更新组件,更新用户设置其显示内容的组别信息
     * @param context 上下文
     * @param appWidgetId 组件id
     */
    private void updateWidget(final Context context, final int appWidgetId) {
        if (noteServiceClient == null) {
            noteServiceClient = NoteServiceClient.getInstance();
        }
        final String group_id = ListAppWidgetProvider.getGroupId(appWidgetId);
        final ListAppWidgetRemoteViews r = new ListAppWidgetRemoteViews(context);
        // getGroupId falls back to Home when nothing is stored, so a fresh widget takes the first
        // case.
        switch (group_id) {
        case HOME_NOTE_GROUP_ID:
            // Fixed ids are resolved locally: the id is saved again with itself as name, the title
            // comes from a string resource, the list is told its data changed so its factory
            // reloads, and all instances are rebuilt.
            saveGroup(appWidgetId, HOME_NOTE_GROUP_ID, HOME_NOTE_GROUP_ID);
            r.setTextViewText(R.id.list_widget_group_textview,
                    context.getResources().getString(R.string.app_widget_home));
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, r);
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_widget_listview);
            this.refreshWidgets(context);
            break;
        case CALENDAR_RECENT_NOTE_GROUP_ID:
            saveGroup(appWidgetId, CALENDAR_RECENT_NOTE_GROUP_ID, CALENDAR_RECENT_NOTE_GROUP_ID);
            r.setTextViewText(R.id.list_widget_group_textview,
                    context.getResources().getString(R.string.app_widget_calendar_recent));
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, r);
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_widget_listview);
            this.refreshWidgets(context);
            break;
        default:
            noteServiceClient.readGroupById(group_id,
                    new NoteServiceClient.ClientCallback<NoteGroup>()
                    {
                        @Override
                        public void onDeliverData(NoteGroup data)
                        {
                            // Type 0 is treated as a usable group; its current name overwrites the
                            // stored one, so a renamed group shows its new name.
                            if (data.getType() == 0)
                            {
                                saveGroup(appWidgetId, group_id, data.getName());
                                r.setTextViewText(R.id.list_widget_group_textview, data.getName());
                                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, r);
                                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_widget_listview);
                                refreshWidgets(context);
                            } else
                            {
                                // 组不可用时回退到首页
                                saveGroup(appWidgetId, HOME_NOTE_GROUP_ID, HOME_NOTE_GROUP_ID);
                                // After Home is stored, the recursive call takes the Home case, so
                                // the fallback ends after one extra step.
                                updateWidget(context, appWidgetId);
                            }
                        }
                        @Override
                        public void onError(int errorCode, String message)
                        {
                            // A failed read falls back to Home the same way.
                            saveGroup(appWidgetId, HOME_NOTE_GROUP_ID, HOME_NOTE_GROUP_ID);
                            updateWidget(context, appWidgetId);
                        }
                        @Override
                        public void onProgress(long total, long progress)
                        {
                        }
                        @Override
                        public void onSuccess()
                        {
                        }
                    });
        }
    }
    // 清除组别等
    public static void clearGroup(int appWidgetId) {
        // Removes both keys; the next getGroupId for that id starts from Home again.
        PersistentsMgr.getSharedStorage().remove(ListAppWidgetProvider.NOTE_GROUP_ID + ":" + appWidgetId);
        PersistentsMgr.getSharedStorage().remove(ListAppWidgetProvider.INTENT_NOTE_GROUP_NAME + ":" + appWidgetId);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            clearGroup(appWidgetId);
        }
    }
    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
    }
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName cn = new ComponentName(context, ListAppWidgetProvider.class);  
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // With no instance of this provider placed, the intent is dropped before super.onReceive,
        // so neither custom nor base handling runs.
        if (appWidgetManager.getAppWidgetIds(cn).length == 0) {
            // 当前没有桌面组件,直接返回
            return;
        }
        String logTag = null;
        String logMessage = null;
        int appWidgetId = intent.getIntExtra(APPWIDGET_ID, -1);
        // Only intents with an action and an APPWIDGET_ID extra enter the custom branch; all
        // others go straight to super.onReceive below.
        if (intent.getAction() != null && appWidgetId != -1) {
            if (action_update.equals(intent.getAction())) {
                this.updateWidget(context, appWidgetId);
                logTag = TAG;
                logMessage = "action_update " + appWidgetId;
            } else if (action_check_groups_for_result.equals(intent.getAction())) {
                String group_id = intent.getStringExtra(NOTE_GROUP_ID);
                String group_name = intent.getStringExtra(INTENT_NOTE_GROUP_NAME);
                // The picker's id and name are stored before updateWidget reads them back.
                saveGroup(appWidgetId, group_id, group_name);
                this.updateWidget(context, appWidgetId);
                lastUpdateTime = System.currentTimeMillis();
                logTag = TAG;
                logMessage = "action_check_groups_for_result " + appWidgetId + "  " + group_name;
            } else {
                logTag = TAG;
                logMessage = "action_other";
            }
            LogUtil2.error(logTag, logMessage);
        }
        // Lets the base class dispatch onUpdate, onDeleted and the other standard callbacks.
        super.onReceive(context, intent);
    }
    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Below API 14 only the base call runs; setRemoteAdapter(int, Intent), used by
        // refreshWidgets, needs API 14.
        if (Build.VERSION.SDK_INT < 14) {
        } else {
            // All instances are rebuilt first, then each updated id gets its group title and a
            // list data refresh.
            this.refreshWidgets(context);
            for (int widgetId : appWidgetIds) {
                updateWidget(context, widgetId);
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
