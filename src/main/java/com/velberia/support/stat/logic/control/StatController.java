/*
 * Central Controller singleton of the stats SDK. init stores the StatConfig in FrequentAgent.mConf
 * and, when collection is allowed, starts dynamic config, the device guid, time regulation, app
 * status tracking and crash handling. Incoming EventParcels are filtered against the server-driven
 * event table and the send permission. They are then stamped with time, session and ordering data
 * and handed to the EventProducer. Send requests reach EventSender only when a network is
 * available. State is shared through FrequentAgent's static fields, so init must run before
 * onEvent, which reads the collect mode from FrequentAgent.mConf.
 */
package com.velberia.support.stat.logic.control;

import android.app.ActivityManager;
import android.content.Context;

import com.velberia.support.stat.CollectMode;
import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.StatConfig;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.config.TimePicker;
import com.velberia.support.stat.logic.ApiManager;
import com.velberia.support.stat.logic.CrashHandler;
import com.velberia.support.stat.logic.dynamic.DynamicParamParser;
import com.velberia.support.stat.logic.event.EventInstanceFactory;
import com.velberia.support.stat.logic.event.EventPredefine;
import com.velberia.support.stat.logic.event.EventProducer;
import com.velberia.support.stat.logic.event.EventSender;
import com.velberia.support.stat.logic.model.DateX;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.NetUtils;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.List;
import java.util.Map;

final class StatController implements Controller {

    /**
     * Receives every stamped EventRecord; it is obtained once from EventInstanceFactory in the
     * constructor.
     */
    private EventProducer mProducer;

    private StatController() {
        mProducer = EventInstanceFactory.getEventProducerInstance();
    }

    /**
     * An event counts as enabled unless the dynamic event table has an entry for its name with
     * disable set; an empty table or an unknown name returns false.
     */
    private boolean checkEventDisabled(String eventName) {
        Map<String, DynamicParam.Event> events = FrequentAgent.mEvents;
        if (Utils.isEmpty(events)) {
            return false;
        }
        DynamicParam.Event event = events.get(eventName);
        if (event == null) {
            return false;
        }

        return event.disable;
    }

    public static Controller getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Scans the running app processes for the given pid and returns that process's name, or an
     * empty string when none matches.
     */
    private String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (!Utils.isEmpty(processInfos)) {
            int size = processInfos.size();
            for (int i = 0; i < size; i++) {
                if (processInfos.get(i).pid == pid) {
                    return processInfos.get(i).processName;
                }
            }
        }
        return "";
    }

    /**
     * Uses the cached dynamic params if any were stored, otherwise asks ApiManager to fetch them.
     * The guid is generated once and then kept in preferences. isTriggerSend is true from init and
     * false from delayInit, so only init starts AppStatusTracker.
     */
    private void initMoudles(boolean isTriggerSend) {
        if (!Utils.isEmpty(PreUtils.getString("stat_dynamic_param", ""))) {
            String dynamicParams = PreUtils.getString("stat_dynamic_param", "");
            DynamicParamParser.parseParams(dynamicParams, true);
        } else {
            ApiManager.reqDynamicParams();
        }

        if (Utils.isEmpty(PreUtils.getString("guid", null))) {
            String guid = Utils.uuid().replaceAll("-", "").toLowerCase();
            PreUtils.putString("guid", guid);
        }

        TimeRegulater.getInstance().init(FrequentAgent.mConf.getContext());
        if (isTriggerSend) {
            AppStatusTracker.getInstance().init(FrequentAgent.mConf.getContext());
        }
        CrashHandler.getInstance().init();
        saveProcessId(FrequentAgent.mConf.getContext());
    }

    /**
     * Only the main process, whose name equals the package name, writes a fresh random id on each
     * start. Secondary processes, or a pid that getProcessNameByPid cannot find, leave the stored
     * id alone.
     */
    private void saveProcessId(Context context) {
        int pid = android.os.Process.myPid();
        String packageName = context.getPackageName();
        String processName = getProcessNameByPid(context, pid);
        if (packageName != null && packageName.equals(processName)) {
            PreUtils.putString("stat_main_process_id", Utils.uuid());
        }
    }

    /**
     * Sending is skipped when init has not stored a config with a context, or when NetUtils
     * reports no network.
     */
    private void sendDataIfAllowable() {
        Context context = FrequentAgent.mConf == null ? null : FrequentAgent.mConf.getContext();
        if (context != null && NetUtils.isNetAvailable(context)) {
            EventSender.send();
        }
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and JVM class
     * initialisation makes its creation happen once.
     */
    private static final class InstanceHolder {
        private static Controller sInstance = new StatController();
    }

    @Override
    public void customizeAppActive() {
        // Routes through onEvent, so the app-start event goes through the same disable and
        // permission checks as any other event.
        EventParcel parcel = EventPredefine.eventAppStart(false, 2, false);
        StatController.getInstance().onEvent(parcel);

        PreUtils.putLong("stat_app_last_start_time", FrequentAgent.regulateTime());
    }

    /**
     * Runs the module setup that init skipped when collection was not yet allowed, but without
     * starting AppStatusTracker.
     */
    @Override
    public void delayInit() {
        initMoudles(false);
    }

    @Override
    public void init(StatConfig config) {
        if (config == null) {
            throw new NullPointerException("StateConfig must not be null.");
        }
        if (config.getContext() == null) {
            throw new NullPointerException("StateConfig.Content must not be null, you must invoke setContext()");
        }
        // A missing channel id falls back to a meta-data value from the app's manifest.
        if (Utils.isEmpty(config.getChannelId())) {
            config.setChannelId(AndroidUtils.getAppMetaData(config.getContext(), "KINGSOFT_STAT_CHANNEL"));
        }
        FrequentAgent.mConf = config;
        // Modules start at once in Normal mode, or when the allow_collect flag was stored earlier;
        // otherwise setup waits for delayInit.
        if (config.getCollectMode() == CollectMode.Normal || PreUtils.getBoolean("allow_collect", false)) {
            initMoudles(true);
        }
        LogUtil.d("dw-android-sdk init finish.");
    }

    @Override
    public void onAnonymousEvent(EventParcel event) {
        // Anonymous events skip the collect-mode and send-permission checks that onEvent applies;
        // only null, unavailable or disabled events are dropped.
        if (event == null || !event.available() || checkEventDisabled(event.getEventName())) {
            LogUtil.d("EventParcel is null or EventName is empty.");
            return;
        }
        // Stamps the local time, session, a random logical id and the send-timely flag, and adds
        // the running event index and the server time as string params.
        EventRecord recorder = EventRecord.wrapToEventParcel(event);
        DateX dateX = TimePicker.getDateX();
        recorder.mEventTime = dateX.localTime;
        recorder.mSessionId = AndroidUtils.sSessionID;
        recorder.mEventLogicId = Utils.uuid();
        recorder.mSendTimely = event.getSendTimely();
        recorder.mOriginParams.put("_event_index", String.valueOf(AndroidUtils.getEventIndex()));
        recorder.mOriginParams.put("_server_time", String.valueOf(dateX.serverTime));
        mProducer.produce(recorder);
    }

    @Override
    public void onAppExit() {
        sendDataIfAllowable();
    }

    @Override
    public void onEvent(EventParcel event) {
        if (event == null || !event.available() || checkEventDisabled(event.getEventName())) {
            LogUtil.d("EventParcel is null or EventName is empty.");
            return;
        }
        // In Strict mode nothing is recorded without custom-send permission. In other modes,
        // without that permission only names that EventSender treats as system events pass the
        // next check.
        if (FrequentAgent.mConf.getCollectMode() == CollectMode.Strict) {
            if (!StatAgent.isAllowCustomEventSend()) {
                return;
            }
        }

        if (!StatAgent.isAllowCustomEventSend() && !EventSender.isSystemEvent(event.getEventName())) {
            return;
        }

        // Same stamping as onAnonymousEvent. dateX is read once, so the local and server times
        // come from one snapshot.
        EventRecord recorder = EventRecord.wrapToEventParcel(event);
        DateX dateX = TimePicker.getDateX();
        recorder.mEventTime = dateX.localTime;
        recorder.mSessionId = AndroidUtils.sSessionID;
        recorder.mEventLogicId = Utils.uuid();
        recorder.mSendTimely = event.getSendTimely();
        recorder.mOriginParams.put("_event_index", String.valueOf(AndroidUtils.getEventIndex()));
        recorder.mOriginParams.put("_server_time", String.valueOf(dateX.serverTime));
        mProducer.produce(recorder);
    }

    @Override
    public boolean queryABTestByName(String name) {
        // True only for a non-empty name equal to the current A/B test tag's name; false when no
        // tag has been loaded.
        boolean result = false;
        if (!Utils.isEmpty(name)) {
            DynamicParam.ABTestTag abTestTag = FrequentAgent.mABTestTag;
            result = abTestTag != null && name.equals(abTestTag.abTestName);
        }
        return result;
    }

    @Override
    public void recordEnd() {
        AppStatusTracker appStatusTracker = AppStatusTracker.getInstance();
        appStatusTracker.sessionEnd();
    }

    @Override
    public void recordStart() {
        AppStatusTracker appStatusTracker = AppStatusTracker.getInstance();
        appStatusTracker.sessionStart();
    }

    @Override
    public void sendCollectedData() {
        sendDataIfAllowable();
    }

    /**
     * Before init sets FrequentAgent.mConf the update is dropped; the same holds for both
     * app-param methods below.
     */
    @Override
    public void updateAccountId(String accountId) {
        StatConfig config = FrequentAgent.mConf;
        if (config != null) {
            config.setAccountId(accountId);
        }
    }

    @Override
    public void updateAppParam(String key, Object value) {
        StatConfig config = FrequentAgent.mConf;
        if (config != null) {
            config.setAppParam(key, value);
        }
    }

    @Override
    public void updateAppParams(Map<String, ? extends Object> props) {
        StatConfig config = FrequentAgent.mConf;
        if (config != null) {
            config.setAppParams(props);
        }
    }
}
