/*
 * Answers network questions for the cloud layer through one shared instance, reading the app
 * context from AppBase on each call so nothing is cached between calls.
 */
package app.stub;

import android.content.Context;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.NetworkUtil;

/**
 * The device's network as the cloud layer reports it: whether it is connected, and its kind
 * (WIFI, MOBILE, ETHERNET, or NONE).
 */
public class StubStatus {
    private static final StubStatus INSTANCE = new StubStatus();

    public static StubStatus getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        return NetworkUtil.isConnectedToNetwork(AppBase.getInstance());
    }

    /**
     * The checks run in a fixed order, so when Wi-Fi and mobile are both up the answer is WIFI.
     */
    public String getMode() {
        Context context = AppBase.getInstance();
        if (NetworkUtil.isWifiConnected(context)) {
            return "WIFI";
        }
        if (NetworkUtil.isMobileConnected(context)) {
            return "MOBILE";
        }
        if (NetworkUtil.isEthernetConnected(context)) {
            return "ETHERNET";
        }
        return "NONE";
    }
}
