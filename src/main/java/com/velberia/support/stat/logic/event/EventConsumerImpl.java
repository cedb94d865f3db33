/*
 * Stores each consumed event and decides whether to upload what is stored. General events are
 * appended through EventGeneralDao, and count events go through EventCountDao's addOrUpdate.
 * checkSendEventsData then runs fixed checks in order: configuration present, network up, debug
 * mode, the event's timely flag, a new local day, and last a gap-or-size rule chosen by charging
 * state and Wi-Fi. The first check that passes calls EventSender.send and ends the walk. After
 * each event, the combined row count of both tables goes to the interception, if one is set.
 */
package com.velberia.support.stat.logic.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velberia.support.stat.EventType;
import com.velberia.support.stat.StatConfig;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.intercept.InterceptionHolder;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.logic.model.dao.EventCountDao;
import com.velberia.support.stat.logic.model.dao.EventGeneralDao;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.NetUtils;
import com.velberia.support.stat.utils.PreUtils;

import java.util.TimeZone;

class EventConsumerImpl implements EventConsumer {

    private EventConsumerImpl() {
    }

    public static EventConsumer getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        public static EventConsumer sInstance = new EventConsumerImpl();
    }

    @Override
    public void consumer(EventRecord eventParcel) {
        LogUtil.d("consumer event, event name is {},type is {}", eventParcel.mEventName, eventParcel.mEventType);
        switch (eventParcel.mEventType) {
            case GENERAL:
                dealWithGeneralEvent(eventParcel);
                break;
            case COUNT:
                dealWithCountEvent(eventParcel);
                break;
            default:
                break;
        }
        // This runs for every event type, including types that were not stored, and reports the
        // rows in both tables at this point.
        if (InterceptionHolder.getInstance().getInterception() != null)
            InterceptionHolder.getInstance().getInterception().totalEventCount(dataTotalSize());
    }

    private void dealWithGeneralEvent(EventRecord eventParcel) {
        EventGeneralDao.getInstance().add(eventParcel);
        checkSendEventsData(eventParcel);
    }

    private void dealWithCountEvent(EventRecord eventParcel) {
        EventCountDao.getInstance().addOrUpdate(eventParcel);
        checkSendEventsData(eventParcel);
    }

    /**
     * 可以在此处根据流量策略动态配置发送策略
     */
    private void checkSendEventsData(EventRecord eventItem) {

        // Without the configuration nothing is sent, but the event stays stored for a later check.
        StatConfig statConfig = FrequentAgent.mConf;
        if (statConfig == null) {
            LogUtil.d("check send data, app not init.");
            return;
        }

        //1.check network, if no network available, then return
        if (!NetUtils.isNetAvailable(statConfig.getContext())) {
            LogUtil.d("check send data, network not available.");
            return;
        }

        //2.check debug model
        boolean debugMode = FrequentAgent.mConf.getDebug();
        if (debugMode) {
            LogUtil.d("check send data, send events data, debug model.");
            EventSender.send();
            return;
        }

        //3.check timely control
        if (eventItem != null && eventItem.mSendTimely) {
            // Timely events skip the day and gap rules; the flag is set by eventAppStart or by the
            // producer's checkSendTimely from dynamic config.
            LogUtil.d("check send data, send events data timely.");
            EventSender.send();
            return;
        }

        //4.check day
        long lastSendEventsTime = PreUtils.getLong("stat_last_send_events_time", 0L);
        // Both times become day numbers in local standard time: the raw zone offset is added, then
        // the sum is divided by one day in milliseconds. With no saved time the value 0 gives day
        // 0 for any offset under a day, so the first event that gets this far is sent.
        int lastDay = (int) ((lastSendEventsTime + TimeZone.getDefault().getRawOffset()) / 86400000L);
        int today = (int) (((FrequentAgent.regulateTime()) + TimeZone.getDefault().getRawOffset()) / 86400000L);
        if (today != lastDay) {
            LogUtil.d("check send data, send events data, because today != lastDay");
            EventSender.send();
            return;
        }

        // The value -1 means no rule applies. It stays -1 only on battery power below the
        // threshold, and then nothing is sent.
        int sendGap = -1, sizeLimit = -1;

        Context context = FrequentAgent.mConf.getContext();
        // Registering a null receiver returns the sticky battery broadcast without subscribing,
        // and that broadcast supplies the plug state and level.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean isWifi = "wifi".equals(NetUtils.getNetType(context));

        //5.check power
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            LogUtil.d("chargeLug is BATTERY_PLUGGED_AC");
            if (isWifi) {//充电状态且wifi下满足一项即发送，单位 分钟
                // Each pair falls back to built-in defaults when no dynamic setting is loaded, and
                // configured values pass through fixNumber. The defaults in minutes and events are
                // AC with Wi-Fi 1/5, AC with mobile 5/10, USB with Wi-Fi 5/10, USB with mobile
                // 10/20, and battery 10/20.
                sendGap = FrequentAgent.mPowerAndWifi == null ? 1 : fixNumber(FrequentAgent.mPowerAndWifi.sendGap);//轮询间隔是否超过
                sizeLimit = FrequentAgent.mPowerAndWifi == null ? 5 : fixNumber(FrequentAgent.mPowerAndWifi.totalSize);//待发送事件总数是否超过
            } else {//充电状态但移动网况下满足一项即发送
                sendGap = FrequentAgent.mPowerNotWifi == null ? 5 : fixNumber(FrequentAgent.mPowerNotWifi.sendGap);
                sizeLimit = FrequentAgent.mPowerNotWifi == null ? 10 : fixNumber(FrequentAgent.mPowerNotWifi.totalSize);
            }
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            LogUtil.d("chargeLug is BATTERY_PLUGGED_USB");
            if (isWifi) {//USB连接状态且wifi下满足一项即发送
                sendGap = FrequentAgent.mUsbAndWifi == null ? 5 : fixNumber(FrequentAgent.mUsbAndWifi.sendGap);
                sizeLimit = FrequentAgent.mUsbAndWifi == null ? 10 : fixNumber(FrequentAgent.mUsbAndWifi.totalSize);
            } else {//USB链接状态但移动网况下满足一项即发送
                sendGap = FrequentAgent.mUsbNotWifi == null ? 10 : fixNumber(FrequentAgent.mUsbNotWifi.sendGap);
                sizeLimit = FrequentAgent.mUsbNotWifi == null ? 20 : fixNumber(FrequentAgent.mUsbNotWifi.totalSize);
            }
        } else {
            //power percent check
            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);//剩余电量
            // Any plug state other than AC or USB, unplugged included, reaches this branch.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);//满电量
            // For example, level 45 on scale 100 gives 45.0, which meets the default threshold of
            // 30.
            float percent = rawLevel / (float) scale * 100;//电量百分比

            // Unlike the gap and size values, the threshold does not pass through fixNumber.
            if (percent >= (FrequentAgent.mPowerRemain == null ? 30 : FrequentAgent.mPowerRemain.percent)) {//单位: %, 放电状态且电量大于等于某值满足一项即发送
                sendGap = FrequentAgent.mPowerRemain == null ? 10 : fixNumber(FrequentAgent.mPowerRemain.sendGap);
                sizeLimit = FrequentAgent.mPowerRemain == null ? 20 : fixNumber(FrequentAgent.mPowerRemain.totalSize);
            }
        }

        LogUtil.d("powerAndWifi is: {}", (FrequentAgent.mPowerAndWifi == null) ? "" : FrequentAgent.mPowerAndWifi.toString());
        LogUtil.d("powerNotWifi is: {}", (FrequentAgent.mPowerNotWifi == null) ? "" : FrequentAgent.mPowerNotWifi.toString());
        LogUtil.d("usbAndWifi is: {}", (FrequentAgent.mUsbAndWifi == null) ? "" : FrequentAgent.mUsbAndWifi.toString());
        LogUtil.d("usbNotWifi is: {}", (FrequentAgent.mUsbNotWifi == null) ? "" : FrequentAgent.mUsbNotWifi.toString());
        LogUtil.d("powerRemain is: {}", (FrequentAgent.mPowerRemain == null) ? "" : FrequentAgent.mPowerRemain.toString());

        if (sendGap >= 0 && sizeLimit >= 0) {
            // These are whole minutes since the saved send time. With a gap of 5, a last send 7
            // minutes ago triggers sending, and so does a row total of at least sizeLimit after
            // only 2 minutes.
            int deltaMinute = (int) ((FrequentAgent.regulateTime() - lastSendEventsTime) / 60000L);
            LogUtil.d("delta minute is: {}", deltaMinute);
            if (deltaMinute >= sendGap || (dataTotalSize() >= sizeLimit)) {
                EventSender.send();
            }
        }
    }

    /**
     * Negative settings become 0. A size limit of 0 always passes, and a gap of 0 passes unless
     * the clock is behind the saved time, so either one sends on each event that reaches this
     * rule.
     */
    private int fixNumber(int input) {
        if (input < 0) return 0;
        return input;
    }

    private long dataTotalSize() {
        long total = EventGeneralDao.getInstance().rowCount() + EventCountDao.getInstance().rowCount();
        LogUtil.d("total event size is: {}", total);
        return total;
    }
}
