/*
 * Static device checks. The device id comes from DeviceInfo, the pad test reads the application's
 * configuration through AppBase, and the Android 12 and 13 tests compare SDK_INT with 31 and 33.
 */
package cn.norvavio.note.base.util;

import android.content.res.Configuration;
import android.os.Build;

import cn.norvavio.note.base.AppBase;

/**
 * Device and platform-version checks.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static String getDeviceId() {
        return DeviceInfo.getDeviceId();
    }

    /**
     * A device whose shorter side is at least 600 dp counts as a pad.
     */
    public static boolean isPadDevice() {
        AppBase app = AppBase.getInstance();
        // Before AppBase has an instance there is no configuration to read, so the device is
        // reported as not a pad.
        if (app == null) {
            return false;
        }
        Configuration config = app.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public static boolean isAndroid12OrAbove() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isAndroid13OrAbove() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
