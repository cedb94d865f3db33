/*
 * Wraps a native routine from the cp-lib library. The static initializer loads the library once.
 * getPS(String) then turns the text into bytes in the platform default charset, passes them to the
 * native method and decodes the returned bytes the same way. A shared static flag decides whether
 * anything is logged.
 */
package cn.norvavio.cp.util;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public final class CpUtil {

    static final boolean THROW_ERROR = false;

    private static boolean logEnable;

    static {
        // init runs before logEnable is assigned, so a load failure is never logged. Its Throwable
        // is swallowed, and getPS then catches the later native failure and returns the empty
        // string.
        init();// load the lib
        logEnable = false;
    }

    private CpUtil() {
        throw new RuntimeException("cannot invoke");
    }

    @Keep
    private static native byte[] getPS(byte[] data);

    @SuppressLint("LogStyleError")
    public static String getPS(String data) {
        if (logEnable) {
            Log.i("CpUtil", "name:" + data);
        }

        String result = "";

        // Null or empty input returns "" without calling the native method.
        if (data == null || data.length() == 0) {
            return result;
        }

        try {
            byte[] d = data.getBytes();
            byte[] ret = getPS(d);
            result = new String(ret);
        } catch (Throwable e) {
            if (logEnable) {
                Log.i("CpUtil", "name:" + data, e);
            }
        }
        return result;
    }

    @SuppressLint("LogStyleError")
    private static void init() {
        try {
            System.loadLibrary("cp-lib");
        } catch (Throwable e) {
            if (logEnable) {
                Log.i("CpUtil", "init", e);
            }
        }
    }

    @Keep
    public static void setLogEnable(boolean logEnable) {
        CpUtil.logEnable = logEnable;
    }

}
