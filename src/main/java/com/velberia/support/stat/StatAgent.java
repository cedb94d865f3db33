/*
 * Static entry point for the statistics library. init stores the StatConfig in FrequentAgent.mConf
 * and hands it to a controller taken once from StatControllerFactory; most other calls forward to
 * that controller. Consent is kept in the allow_collect preference. accept and refuse each change
 * it once, and in Normal mode they also record a special app start event and call
 * EventSender.send. Methods that check mConf return silently until init has run, so init must come
 * first. The onSimpleEvent overloads build an EventParcel and route it through onEvent.
 */
package com.velberia.support.stat;

import android.os.Handler;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.config.OnetimeCache;
import com.velberia.support.stat.logic.control.AppExitCallback;
import com.velberia.support.stat.logic.control.Controller;
import com.velberia.support.stat.logic.control.StatControllerFactory;
import com.velberia.support.stat.logic.event.EventPredefine;
import com.velberia.support.stat.logic.event.EventSender;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.Map;

public class StatAgent {
    /**
     * The controller is fetched once when the class loads, before init, and every static call then
     * uses that same instance.
     */
    private static Controller sStatController = StatControllerFactory.getStatController();

    /**
     * 接收用户信息统计，一般当用户点击同意后调用
     */
    public static synchronized void accept() {
        // Returns before touching preferences if init has not run or the config has no Context.
        if ((FrequentAgent.mConf == null) || (FrequentAgent.mConf.getContext() == null)) {
            return;
        }
        // The default here is false, so a first accept goes ahead; any later accept reads true and
        // returns.
        if (PreUtils.getBoolean("allow_collect", false)) {
            return;// 防止重复调用
        }
        // 添加用户信息统计接收
        PreUtils.putBoolean("allow_collect", true);
        if ((FrequentAgent.mConf == null) || (FrequentAgent.mConf.getContext() == null)) {
            return;
        }
        // In Normal mode a special start event with the arguments (false, 0, false) is recorded
        // and EventSender.send is called. In Strict mode the controller's delayInit runs instead,
        // followed by a regular start event.
        if (FrequentAgent.mConf.getCollectMode() == CollectMode.Normal) {
            sStatController.onEvent(
                    EventPredefine.eventAppStartSpecial(false, 0, false));
            EventSender.send();
            return;
        }
        sStatController.delayInit();
        // stat_app_started defaults to true and is set to false right after it is read. So only
        // the first Strict-mode accept that finds the flag unset reports firstStart as true.
        boolean firstStart = PreUtils.getBoolean("stat_app_started", true);
        if (firstStart) {
            PreUtils.putBoolean("stat_app_started", false);
        }
        sStatController.onEvent(EventPredefine.eventAppStart(firstStart, 1, false));
    }

    public static void customizeAppActive() {
        sStatController.customizeAppActive();
    }

    public static String getGuid() {
        return AndroidUtils.getGuid();
    }

    public static void init(StatConfig config) {
        if (null == config) {
            throw new NullPointerException("StatConfig must not be null.");
        }
        if (null == config.getContext()) {
            throw new NullPointerException("StatConfig.Context must not be null,you must invoke setContext()");
        }

        // The manifest meta-data is read only when no channel id is set. getChannelId turns null
        // into "", so a null id also falls back here.
        if (Utils.isEmpty(config.getChannelId())) {// 如果StatConfig未设置渠道Id，则从Manifest中读取
            String channelVal = AndroidUtils.getAppMetaData(config.getContext(), "KINGSOFT_STAT_CHANNEL");
            config.setChannelId(channelVal);
        }

        // mConf is assigned before the controller's init runs, so it is already set during that
        // call.
        FrequentAgent.mConf = config;
        sStatController.init(config);
    }

    /**
     * 是否允许自定义上报事件的发送
     *
     * @return true表示允许发送，false表示不允许
     */
    public static boolean isAllowCustomEventSend() {
        // The default is false, so custom events count as not allowed until accept has stored
        // true.
        return PreUtils.getBoolean("allow_collect", false);
    }

    public static void isUseDNSCache(boolean useDNSCache) {
        FrequentAgent.useDNSCache = useDNSCache;
    }

    /**
     * 匿名的自定义事件，仅在普通收集模式下记录
     */
    public static void onAnonymousEvent(final EventParcel eventParcel) {
        if (null == FrequentAgent.mConf) {
            return;
        }
        // In Strict mode anonymous events are dropped without notice.
        if (FrequentAgent.mConf.getCollectMode() == CollectMode.Normal) {
            sStatController.onAnonymousEvent(eventParcel);
        }
    }

    /**
     * @see StatAgent#onSafeAppExit(AppExitCallback)
     */
    public static void onAppExit() {
        sStatController.onAppExit();
    }

    /**
     * 发送计数事件(单纯计数)
     *
     * @param name 事件Name
     */
    public static void onCountEvent(final String name) {
        onSimpleEvent(name, EventType.COUNT);
    }

    /**
     * 自定义事件的入口，先构建EventParcel对象后,再传输
     *
     * @see com.velberia.support.stat.EventParcel
     */
    public static void onEvent(EventParcel parcel) {
        // Events that arrive before init are dropped, not held for later.
        if (FrequentAgent.mConf == null) {
            return;
        }
        sStatController.onEvent(parcel);
    }

    public static void onPause() {
        sStatController.recordEnd();
    }

    public static void onResume() {
        sStatController.recordStart();
    }

    public static void onResume(String clsName) {
        // Records component type "0" and the given class name in OnetimeCache before the start is
        // recorded.
        OnetimeCache.setComponentType("0");
        OnetimeCache.setStartClass(clsName);
        sStatController.recordStart();
    }

    /**
     * 安全退出：记录退出后延迟2秒回调appExitCallback
     *
     * @see com.velberia.support.stat.logic.control.AppExitCallback
     */
    public static void onSafeAppExit(final AppExitCallback appExitCallback) {
        // A Context from init is needed for the main looper. Without one, the exit is not recorded
        // and the callback never runs.
        if ((FrequentAgent.mConf == null) || (FrequentAgent.mConf.getContext() == null)) {
            return;
        }

        sStatController.onAppExit();
        Handler localHandler =
                new Handler(FrequentAgent.mConf.getContext().getMainLooper());
        // The callback is posted to the main looper and runs 2000 ms after onAppExit returns.
        localHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        appExitCallback.doAppExit();
                    }
                },
                2000L);
    }

    /**
     * 发送自定义事件（单纯的统计)；不支持传递属性
     *
     * @see EventType#GENERAL
     */
    public static void onSimpleEvent(final String name) {
        onSimpleEvent(name, EventType.GENERAL);
    }

    public static void onSimpleEvent(final String name, EventType eventType) {
        // There is no mConf check here because onEvent already drops events sent before init.
        onEvent(EventParcel.newBuilder()
                .eventName(name)
                .eventType(eventType)
                .build());
    }

    /**
     * @param name,k,v 分别为事件的Name,Key,Value
     */
    public static void onSimpleEvent(final String name, final String k, final String v) {
        onEvent(EventParcel.newBuilder()
                .eventName(name)
                .eventType(EventType.GENERAL)
                .eventParam(k, v)
                .build());
    }

    /**
     * @param params 事件参数
     */
    public static void onSimpleEvent(final String name, final Map<String, ? extends Object> params) {
        onEvent(EventParcel.newBuilder()
                .eventName(name)
                .eventType(EventType.GENERAL)
                .eventParams(params)
                .build());
    }

    /**
     * 屏蔽用户信息统计，一般当用户点击不同意后调用
     */
    public static synchronized void refuse() {
        if (FrequentAgent.mConf == null || FrequentAgent.mConf.getContext() == null) {
            return;
        }
        // The default here is true, unlike in accept, so a first refuse goes ahead; once false is
        // stored, repeat calls return.
        if (!PreUtils.getBoolean("allow_collect", true)) {
            return;// 防止重复调用
        }
        // 添加用户信息统计禁用
        PreUtils.putBoolean("allow_collect", false);
        if ((FrequentAgent.mConf == null) || (FrequentAgent.mConf.getContext() == null)) {
            return;
        }
        // Strict mode only stores the flag. Normal mode also records and sends the same special
        // start event that accept uses.
        if (FrequentAgent.mConf.getCollectMode() == CollectMode.Normal) {
            sStatController.onEvent(
                    EventPredefine.eventAppStartSpecial(false, 0, false));
            EventSender.send();
        }
    }

    /**
     * 提前得到一些推广渠道数据后，借助本接口可以在init()调用之前暂存进入缓存。
     *
     * @see OnetimeCache#setComponentType
     * @see OnetimeCache#setStartClass
     * @see OnetimeCache#setReferrer
     */
    public static void setReferrerInfoBeforeInit(String componentType, String startClass, String referrer) {
        OnetimeCache.setComponentType(componentType);
        OnetimeCache.setStartClass(startClass);
        OnetimeCache.setReferrer(referrer);
    }

    /**
     * 启动
     *
     * @see #accept()
     */
    @Deprecated
    public static synchronized void start() {
        accept();
    }

    /**
     * 停止
     *
     * @see #refuse()
     */
    @Deprecated
    public static synchronized void stop() {
        refuse();
    }

    /**
     * 更新账号
     */
    public static void updateAccountId(String id) {
        sStatController.updateAccountId(id);
    }

    /**
     * 更新App参数
     */
    public static void updateAppParam(String key, String value) {
        sStatController.updateAppParam(key, value);
    }

    /**
     * 更新App参数
     */
    public static void updateAppParams(Map<String, ? extends Object> params) {
        sStatController.updateAppParams(params);
    }

    /**
     * Unlike the other members this is an instance method, so callers need a StatAgent object even
     * though it only uses the static controller.
     */
    public boolean queryABTestByName(String name) {
        return sStatController.queryABTestByName(name);
    }

}
