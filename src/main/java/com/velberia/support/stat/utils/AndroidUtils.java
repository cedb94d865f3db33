/*
 * Static accessors for device, app and install facts that the SDK attaches to events. Most read
 * platform values directly. The install id and the event counter are the two pieces of state: the
 * id lives in PreUtils storage and the counter in process memory.
 */
package com.velberia.support.stat.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Device and app facts the SDK puts into its events.
 */
public class AndroidUtils {
    /** Id of the current usage session. */
    public static String sSessionID;

    /**
     * Starts at 0 on each process start and is never persisted.
     */
    private static final AtomicLong eventIndex = new AtomicLong();

    private AndroidUtils() {
    }

    /**
     * Running number of the events recorded since the process started.
     */
    public static long getEventIndex() {
        // The first call returns 1; the atomic increment keeps numbers unique across threads.
        return eventIndex.incrementAndGet();
    }

    /**
     * Id of this installation, made once and kept in the SDK's preferences ("guid").
     */
    public static synchronized String getGuid() {
        // PreUtils returns "" and drops writes until the SDK has a context, so calls made before
        // then each get a fresh, unsaved id.
        String guid = PreUtils.getString("guid", "");
        // synchronized on the class so two concurrent first calls cannot create and store two
        // different ids.
        if (Utils.isEmpty(guid)) {
            guid = Utils.uuid();
            PreUtils.putString("guid", guid);
        }
        return guid;
    }

    /**
     * Same as getGuid: the mark of this installation.
     */
    public static String getMarkId() {
        return getGuid();
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // versionName itself may be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                // Returns null when the key is absent; otherwise converts the value with
                // String.valueOf, so a number such as 5 comes back as "5".
                return value == null ? null : String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return null;
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null, so callers can concatenate the result directly.
        return id == null ? "" : id;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCpuABI() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; an empty array gives
        // "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Name of the mobile network operator, empty without one.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" when there is no telephony service or no operator name.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
