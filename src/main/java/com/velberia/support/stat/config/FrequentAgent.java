/*
 * Holds the statistics SDK's shared state in public static fields that any part of the SDK reads
 * and writes directly. mConf must be set before anything that needs the context runs, since the
 * database helper builds from it. It also resolves the server addresses: a system property first,
 * then a bundled properties file, then the address the server last gave. Times are corrected
 * through TimePicker.
 */
package com.velberia.support.stat.config;

import com.velberia.support.stat.StatConfig;
import com.velberia.support.stat.logic.dynamic.DynamicStore;
import com.velberia.support.stat.logic.model.DynamicParam;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The SDK's shared state: the config given to init and the dynamic parameters the server sent.
 */
public class FrequentAgent {
    /**
     * Read by DBOpenHelper's constructor, so it must be set before the database is first opened or
     * that constructor throws NullPointerException.
     */
    public static StatConfig mConf;
    /**
     * Keyed by event name.
     */
    public static HashMap<String, DynamicParam.Event> mEvents;
    public static DynamicParam.SendUrl mSendUrl;
    public static DynamicParam.TransportControl mTransportControl;
    public static DynamicParam.PowerAndWifi mPowerAndWifi;
    public static DynamicParam.PowerNotWifi mPowerNotWifi;
    public static DynamicParam.UsbAndWifi mUsbAndWifi;
    public static DynamicParam.UseNotWifi mUsbNotWifi;
    public static DynamicParam.PowerRemain mPowerRemain;
    public static DynamicParam.ABTestTag mABTestTag;
    public static String mDnsParseIp;
    public static boolean useDNSCache;
    /** Public key (X.509 bytes) the event AES keys are encrypted with; set by whoever receives the events. */
    public static byte[] mRSAPubKey;

    private FrequentAgent() {
    }

    /**
     * The current time corrected by the NTP offset.
     */
    public static long regulateTime() {
        return TimePicker.getRegulateTime();
    }

    /**
     * The dynamic-parameter address the server last named, else the one at the server setting.
     */
    public static String getDynamicUrl() {
        String url = DynamicStore.getDynamicUrl();
        // An empty stored address falls back to the default server with the fixed path appended;
        // when no server is configured either, only the path remains.
        return url.isEmpty() ? getDefaultServer() + "/api/dynamicParam/v1/app/" : url;
    }

    /**
     * The statistics server of the setting server.properties ({@code baseUrl}, or a system
     * property of that name) that ships with the app.
     */
    public static String getDefaultServer() {
        String url = System.getProperty("baseUrl");
        // A non-empty system property always wins over the bundled file.
        if (url != null && !url.isEmpty()) {
            return url;
        }
        Properties properties = new Properties();
        try (InputStream in = FrequentAgent.class.getClassLoader().getResourceAsStream("server.properties")) {
            // If the resource is missing the stream is null, load throws, and the catch returns an
            // empty string.
            properties.load(in);
        } catch (Exception e) {
            return "";
        }
        // A file without the baseUrl key also gives an empty string.
        return properties.getProperty("baseUrl", "");
    }

    public static byte[] getRSAPubKey() {
        return mRSAPubKey;
    }
}
